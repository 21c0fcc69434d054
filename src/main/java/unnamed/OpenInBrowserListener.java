/*
 * Page dialog's open button: the page's current URL (else the given one) to a browser.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

public final class OpenInBrowserListener implements View.OnClickListener {
    public final WebView webView;
    public final String url;
    public final Activity activity;
    public final Dialog dialog;

    public OpenInBrowserListener(WebView webView, String url, Activity activity, Dialog dialog) {
        this.webView = webView;
        this.url = url;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // getUrl() can be null before a page has loaded, in which case the URL given at
        // construction is used.
        String u = webView.getUrl();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u != null ? u : url)));
            // The dialog closes only after a browser has started.
            dialog.dismiss();
        } catch (ActivityNotFoundException e) {
            // With no app to handle VIEW, the toast shows (0 is LENGTH_SHORT) and the dialog stays
            // open.
            Toast.makeText(activity, "No browser", 0).show();
        }
    }
}
