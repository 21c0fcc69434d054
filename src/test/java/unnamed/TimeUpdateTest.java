/*
 * Tests the activity's expiry check against a trusted server time, and its in-app APK update,
 * using a LocalHttpsServer on 127.0.0.1. Each test builds a fresh MainActivity on the bundled page
 * and drives work by running DelayedTask directly and stepping the main looper. It then reads the
 * last JavaScript the WebView evaluated to see which YafaUpdate event the page got. The server is
 * a static field, so it is created once, and its date and request count carry from test to test.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import app.zallelix.MainActivity;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class TimeUpdateTest {
    /**
     * Used as the server's Date; the expected expired page carries it formatted with
     * DateFormat.LONG.
     */
    static final long EXPIRY = 4102444800000L;
    static LocalHttpsServer server;
    MainActivity a;

    /**
     * Records the code of the last key dispatched to it and consumes the key, so a test can see
     * which key the activity forwards to the page.
     */
    public static final class KeyWebView extends WebView {
        public int key;

        public KeyWebView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            key = event.getKeyCode();
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and the temp folder is where the tests drop APK files for the
        // server to serve.
        if (server == null) server = new LocalHttpsServer(Files.createTempDirectory("www").toFile(), 0);
        // The server's context trusts its own self-signed key, so HTTPS connections the activity
        // opens accept it.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.getSocketFactory());
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.loadPage("file:///android_asset/www/index.html");
    }

    String js() {
        return String.valueOf(shadowOf(a.webView).getLastEvaluatedJavascript());
    }

    /**
     * For example, event("progress", "100") gives
     * window.YafaUpdate&&YafaUpdate.event('progress',"100").
     */
    String event(String name, String payload) {
        return "window.YafaUpdate&&YafaUpdate.event('" + name + "',\"" + payload + "\")";
    }

    // The page's installUpdate; the page's events until the download ends.
    List<String> update(String url, String sha) throws Exception {
        ((AndroidBridge) shadowOf(a.webView).getJavascriptInterface("YafaAndroid")).installUpdate(url, sha);
        List<String> events = new ArrayList<>();
        String last = "";
        // Runs main-looper tasks one at a time and records the script after each. It stops when
        // the installer holds a pending APK, the last script is an error or installing event, or
        // 2000 rounds pass. While the looper is idle it sleeps 5 ms so work from other threads can
        // arrive.
        for (int i = 0; i < 2000 && a.updateInstaller.pendingApk == null && !last.matches(".*'(error|installing)'.*"); i++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                events.add(last = js());
            } else Thread.sleep(5);
        }
        return events;
    }

    @Test
    public void expiryByTrustedTime() throws Exception {
        a.expired = false;
        server.date = EXPIRY;
        a.expiryTimer.url = server.url("");
        // With the server dated EXPIRY, running kind 1 and then kind 0 must load the expired page,
        // with that date as the until parameter.
        new DelayedTask(a, 1).run();
        new DelayedTask(a, 0).run();
        String page = "file:///android_asset/expired.html?until="
                + Uri.encode(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(EXPIRY)));
        assertEquals(page, shadowOf(a.webView).getLastLoadedUrl());
        // Expiry also leaves work queued on the video player's handler.
        assertTrue(a.videoPlayer.handler.hasMessagesOrCallbacks());
        int requests = server.requests;
        new DelayedTask(a, 1).run();
        // Once expired, kind 1 sends no further request to the time server.
        assertEquals(requests, server.requests);

        KeyWebView w = new KeyWebView(a);
        a.webView = w;
        // While expired, centre still reaches the page as Enter, Guide evaluates no script, and
        // releasing Back finishes the activity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(KeyEvent.KEYCODE_ENTER, w.key);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        assertNull(shadowOf(w).getLastEvaluatedJavascript());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());

        // Restarted, with the device clock before expiry.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.expired = false;
        // The test expects the expired page even though the device clock is before EXPIRY, so the
        // expiry found earlier must outlast the restart.
        MainActivity.checkExpiry(a);
        assertEquals(page, shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void timeServerError() throws Exception {
        // Nothing normally listens on port 1, so the time request fails and the page gets an error
        // event.
        a.expiryTimer.url = "https://127.0.0.1:1/";
        new DelayedTask(a, 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js().startsWith("window.YafaUpdate&&YafaUpdate.event('error',"));
    }

    @Test
    public void update() throws Exception {
        byte[] apk = new byte[100000];
        Files.write(new File(server.folder, "u.apk").toPath(), apk);
        // Zero-padded to 64 hex digits because BigInteger drops leading zeros.
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        assertTrue(update(server.url("u.apk"), sha).contains(event("progress", "100")));
        assertNotNull(a.updateInstaller.pendingApk);
        // Without install permission, the activity opens the unknown-sources settings for its own
        // package and keeps the APK pending. onResume after permission is granted then opens one
        // installer session.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.zallelix.beta", settings.getDataString());

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        a.onResume();
        assertNull(a.updateInstaller.pendingApk);
        assertEquals(event("installing", "zallelix-update.apk"), js());
        assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void updateErrors() throws Exception {
        Files.write(new File(server.folder, "bad.apk").toPath(), new byte[10]);
        // A wrong checksum deletes the download. Plain http and a 404 both fail on the very first
        // event.
        assertTrue(update(server.url("bad.apk"), "00").contains(event("error", "checksum")));
        assertFalse(new File(a.getCacheDir(), "updates/zallelix-update.apk").exists());
        assertEquals(event("error", "not https"), update("http://127.0.0.1/u.apk", "00").get(0));
        assertEquals(event("error", "HTTP 404"), update(server.url("none.apk"), "00").get(0));
    }
}
