/*
 * Shows the page dialog's progress bar while a page loads.
 */
package unnamed;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Only shows and hides the bar; its progress value is left to whatever else sets it.
 */
public final class ProgressWebViewClient extends WebViewClient {
    public final ProgressBar bar;

    public ProgressWebViewClient(ProgressBar bar) {
        this.bar = bar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // 0 is View.VISIBLE, so the bar appears at the start of each page load.
        bar.setVisibility(0);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // 8 is View.GONE, so the finished bar also gives up its layout space.
        bar.setVisibility(8);
    }
}
