/*
 * Tests MainActivity's page host: key forwarding, which URLs the WebView may open, the YafaAndroid
 * bridge's cache, event and exit calls, and the in-app page dialog. page() loads the bundled
 * index.html and returns the bridge the activity registered on the WebView. Bridge calls that
 * change the UI post to the main looper, so tests idle it before checking. Each test gets its own
 * activity through the field initializer.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import app.zallelix.MainActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest {
    static final String URL = "https://m.youtube.com/watch";
    final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    AndroidBridge page() {
        a.loadPage("file:///android_asset/www/index.html");
        assertEquals("file:///android_asset/www/index.html", shadowOf(a.webView).getLastLoadedUrl());
        return (AndroidBridge) shadowOf(a.webView).getJavascriptInterface("YafaAndroid");
    }

    boolean key(int code) {
        return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void keys() {
        page();
        a.expired = false; // set by the lock screen; the keys are tried behind it
        // Media keys are consumed and forwarded to the page through YafaKey.
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("window.YafaKey&&YafaKey(10252)", shadowOf(a.webView).getLastEvaluatedJavascript());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        // Centre is consumed without a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // A key the host does not map, such as A, shows a toast naming its code.
        key(KeyEvent.KEYCODE_A);
        // The host names the code as KeyEvent.keyCodeToString does (SDK 35 here: "29").
        assertEquals("Key 29 (" + KeyEvent.keyCodeToString(29) + ")", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigationRule() {
        page();
        WebViewClient c = shadowOf(a.webView).getWebViewClient();
        // youtube.com, its subdomains and local asset pages stay in the WebView. notyoutube.com
        // and youtube.com.evil.org are overridden, so the host must match by whole labels, not as
        // a plain string suffix.
        for (String u : new String[]{URL, "https://youtube.com/", "file:///android_asset/expired.html"})
            assertFalse(u, c.shouldOverrideUrlLoading(a.webView, u));
        for (String u : new String[]{"https://example.org/", "https://notyoutube.com/", "https://youtube.com.evil.org/"})
            assertTrue(u, c.shouldOverrideUrlLoading(a.webView, u));
    }

    @Test
    public void bridge() throws Exception {
        AndroidBridge b = page();
        File dir = new File(a.getCacheDir(), "d");
        dir.mkdirs();
        // cacheSize counts files in subfolders too: 5 bytes in d plus 7 at the top give 12 more.
        // clearCache must then leave the folder empty, subfolders included.
        long before = b.cacheSize();
        Files.write(new File(dir, "f").toPath(), new byte[5]);
        Files.write(new File(a.getCacheDir(), "g").toPath(), new byte[7]);
        assertEquals(before + 12, b.cacheSize());
        b.clearCache();
        assertEquals(0, a.getCacheDir().list().length);
        // ErrorCallback sends update events to the page as YafaUpdate.event once the main looper
        // runs.
        new ErrorCallback(a).onEvent("progress", "5");
        ShadowLooper.idleMainLooper();
        assertEquals("window.YafaUpdate&&YafaUpdate.event('progress',\"5\")", shadowOf(a.webView).getLastEvaluatedJavascript());
        b.exit();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    // The dialog's layout: header (title, open, close), progress bar, WebView.
    static ViewGroup part(Dialog d, int i) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    static Dialog open(AndroidBridge b, String title) {
        b.openPage(URL, title);
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // A null title shows as empty text.
        assertEquals(title == null ? "" : title, ((TextView) part(d, 0).getChildAt(0)).getText().toString());
        return d;
    }

    @Test
    public void pageDialog() {
        AndroidBridge b = page();
        Dialog d = open(b, "Title");
        DisplayMetrics m = a.getResources().getDisplayMetrics();
        // The dialog window is 92% of the screen width and 88% of its height, rounded.
        assertEquals(Math.round(m.widthPixels * 0.92f), d.getWindow().getAttributes().width);
        assertEquals(Math.round(m.heightPixels * 0.88f), d.getWindow().getAttributes().height);
        WebView w = (WebView) part(d, 2);
        assertEquals(URL, shadowOf(w).getLastLoadedUrl());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        shadowOf(w).setCanGoBack(true);
        // Back goes back inside the dialog's WebView while it can. Otherwise it closes the dialog,
        // which destroys the WebView.
        d.dispatchKeyEvent(back);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertTrue(d.isShowing());
        shadowOf(w).setCanGoBack(false);
        d.dispatchKeyEvent(back);
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
        assertTrue(shadowOf(w).wasDestroyCalled());

        d = open(b, null);
        // Header child 2, close, dismisses the dialog.
        part(d, 0).getChildAt(2).performClick();
        assertFalse(d.isShowing());

        d = open(b, null);
        // Header child 1 opens the URL outside the app with ACTION_VIEW and closes the dialog.
        part(d, 0).getChildAt(1).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(URL, i.getDataString());
        assertFalse(d.isShowing());
    }
}
