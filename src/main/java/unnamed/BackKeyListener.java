/*
 * Page dialog's BACK: back in the page's history, else close.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final WebView webView;
    public final Dialog dialog;

    public BackKeyListener(WebView webView, Dialog dialog) {
        this.webView = webView;
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        // Other keys return false, so the dialog handles them as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        // The DOWN event is consumed without acting, so one press acts only once, on UP.
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        // Steps back while the page has history; only when it has none does BACK close the dialog.
        if (webView.canGoBack()) webView.goBack();
        else dialog.dismiss();
        return true;
    }
}
