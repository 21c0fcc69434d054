/*
 * Destroys a closed page dialog's WebView.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.WebView;

/**
 * Once the page dialog closes, by Back or its close button, its WebView is destroyed here;
 * WebAppTest checks for this with wasDestroyCalled.
 */
public final class WebViewDismissListener implements DialogInterface.OnDismissListener {
    public final WebView webView;

    public WebViewDismissListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        webView.destroy();
    }
}
