/*
 * Lets the app's WebView open only file: pages and hosts in MainActivity.allowedHosts
 * (an entry or its subdomains); other navigations are not loaded.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.zallelix.MainActivity;

public final class SafeWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    // API 21-23 call only this form.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        for (String entry : MainActivity.allowedHosts) {
            if (host != null && (host.equals(entry) || host.endsWith("." + entry))) return false;
        }
        return !"file".equals(uri.getScheme());
    }
}
