/*
 * An Android activity that runs a bundled web app full screen in a WebView layered over a
 * SurfaceView for video, forwards remote-control keys into the page, and locks the app once an
 * expiry timestamp passes or the signing certificate does not match. onCreate checks the signers
 * first, and on a mismatch it builds a native lock screen and stops before any WebView exists.
 * Otherwise it compares TimeUtils.currentTime with EXPIRY_TS and either shows the expired page or
 * loads index.html and starts two DelayedTask runs. checkExpiry repeats that decision. The expired
 * and kioskMode flags set along these paths change how dispatchKeyEvent treats every key.
 */
package app.zallelix;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.zallelix.beta.R;

import java.io.File;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;

import unnamed.AndroidBridge;
import unnamed.DelayedTask;
import unnamed.ErrorCallback;
import unnamed.PlayerTask;
import unnamed.RemoteServer;
import unnamed.SafeWebViewClient;
import unnamed.TimeUtils;
import unnamed.UpdateInstaller;
import unnamed.VideoPlayer;

public class MainActivity extends Activity {
    /**
     * Bare domain names with no scheme, port or path.
     */
    public static final String[] allowedHosts = {
        "youtube.com", "youtube-nocookie.com", "ytimg.com",
        "googlevideo.com", "ggpht.com", "gstatic.com",
        "google.com", "googleapis.com", "doubleclick.net", "googleusercontent.com"
    };

    public WebView webView;
    /**
     * Stopped by showExpired and by onDestroy.
     */
    public final RemoteServer expiryTimer = new RemoteServer(this, new ErrorCallback(this));
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Its pendingApk is picked up in onResume.
     */
    public final UpdateInstaller updateInstaller = new UpdateInstaller(this, new ErrorCallback(this));
    /**
     * Set by showExpired and by the tamper branch of onCreate, and never cleared; once true,
     * showExpired and checkExpiry do nothing.
     */
    public boolean expired;

    /**
     * Null until loadPage runs, so each use is null-checked.
     */
    public VideoPlayer videoPlayer;

    /**
     * Only showExpired sets this, so the tamper screen leaves it false and swallows every key
     * except BACK.
     */
    public boolean kioskMode;

    /**
     * Buttons treated as "select" on TV remotes and gamepads; callers rewrite each of them to
     * ENTER before it reaches the WebView.
     */
    public static boolean isSelectKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
               keyCode == KeyEvent.KEYCODE_ENTER ||
               keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
               keyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
               keyCode == KeyEvent.KEYCODE_BUTTON_A;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // While locked, BACK is consumed on both down and up but finishes the activity only on
        // key-up, so one press closes it once.
        if (expired) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    finish();
                }
                return true;
            }
            // On the expired page, select keys become ENTER so page links can be activated, and
            // other keys such as the D-pad take the normal dispatch path.
            if (kioskMode && webView != null) {
                if (isSelectKey(event.getKeyCode())) {
                    webView.dispatchKeyEvent(new KeyEvent(event.getDownTime(),
                            event.getEventTime(), event.getAction(),
                            KeyEvent.KEYCODE_ENTER, event.getRepeatCount(),
                            event.getMetaState()));
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
            return true;
        }

        // The rewritten event keeps the original action, times, repeat count and meta state, so a
        // held select key still repeats as a held ENTER.
        if (isSelectKey(event.getKeyCode()) && webView != null) {
            webView.dispatchKeyEvent(new KeyEvent(event.getDownTime(),
                    event.getEventTime(), event.getAction(),
                    KeyEvent.KEYCODE_ENTER, event.getRepeatCount(),
                    event.getMetaState()));
            return true;
        }

        // Remote keys are forwarded to the web app as its own key codes.
        int js = 0;
        // An unmapped key leaves js at 0, which skips the page call below.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: js = 10009; break;
            case KeyEvent.KEYCODE_MENU: js = 405; break;
            case KeyEvent.KEYCODE_PROG_RED: js = 403; break;
            case KeyEvent.KEYCODE_PROG_GREEN: js = 404; break;
            case KeyEvent.KEYCODE_PROG_YELLOW: js = 405; break;
            case KeyEvent.KEYCODE_PROG_BLUE: js = 406; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY: js = 415; break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: js = 19; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: js = 10252; break;
            case KeyEvent.KEYCODE_MEDIA_STOP: js = 413; break;
            case KeyEvent.KEYCODE_MEDIA_REWIND: js = 412; break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: js = 417; break;
            case KeyEvent.KEYCODE_CHANNEL_UP: js = 427; break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: js = 428; break;
            case KeyEvent.KEYCODE_LAST_CHANNEL: js = 10190; break;
            case KeyEvent.KEYCODE_GUIDE: js = 458; break;
            case KeyEvent.KEYCODE_INFO: js = 457; break;
        }
        // Both down and up of a mapped key are consumed, but the page function runs only on down;
        // the guard in the script skips the call when the page has not defined YafaKey. With no
        // WebView, mapped keys fall through to the generic path.
        if (js != 0 && webView != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                webView.evaluateJavascript("window.YafaKey&&YafaKey(" + js + ")", null);
            }
            return true;
        }

        // Any other key on key-down, such as KEYCODE_A (29), shows a toast naming its code, for
        // example "Key 29 (KEYCODE_A)". D-pad, digits, volume, home and power pass silently.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (!((keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)
                    || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                    || keyCode == KeyEvent.KEYCODE_HOME
                    || keyCode == KeyEvent.KEYCODE_POWER
                    || keyCode == KeyEvent.KEYCODE_TV_POWER)) {
                Toast.makeText(this,
                        "Key " + event.getKeyCode() + " (" + KeyEvent.keyCodeToString(event.getKeyCode()) + ")",
                        Toast.LENGTH_SHORT).show();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Children are deleted before their parent because a directory can only be removed when it is
     * empty. listFiles returns null for a plain file or an unreadable directory, which ends the
     * recursion, and failed deletes are ignored.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /**
     * A null or missing path counts as 0 bytes, and so does a directory whose listing fails. For
     * example, a folder holding a 100-byte file and a subfolder with a 50-byte file totals 150.
     */
    public static long getFolderSize(File dir) {
        if (dir == null || !dir.exists()) return 0;
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) size += getFolderSize(f);
        }
        return size;
    }

    /**
     * Epoch milliseconds compared against TimeUtils.currentTime in onCreate, checkExpiry and
     * onResume, and formatted for display in showExpired.
     */
    private static final long EXPIRY_TS = 4102444800000L;

    /**
     * For example, at density 1.5 a 48 dp value becomes 72 px, and at density 1.33 it becomes
     * 63.84, which rounds to 64.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public final void showExpired() {
        // The guard makes repeated calls from onCreate, checkExpiry and onResume harmless.
        if (expired) return;
        expired = true;
        kioskMode = true;
        expiryTimer.stop();
        if (videoPlayer != null) videoPlayer.handler.post(new PlayerTask(videoPlayer, 1));
        // The date is formatted in the device's default locale and URL-encoded, so spaces and
        // commas survive as the until query parameter of the bundled page.
        String until = DateFormat.getDateInstance(DateFormat.LONG).format(new Date(EXPIRY_TS));
        String url = "file:///android_asset/expired.html?until=" + Uri.encode(until);
        // When onCreate expires before any page exists there is no WebView yet, so one is built.
        // Otherwise the current load is stopped and the same view and player are reused.
        if (webView == null) {
            loadPage(url);
        } else {
            webView.stopLoading();
            webView.loadUrl(url);
        }
    }

    /**
     * Every call builds a fresh WebView, SurfaceView, VideoPlayer and layout and replaces the
     * content view. Only the first call in onCreate, or the one from showExpired, is expected.
     */
    public final void loadPage(String url) {
        WebView.setWebContentsDebuggingEnabled(false);
        webView = new WebView(this);
        webView.setBackgroundColor(0xFF000000);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        webView.setWebViewClient(new SafeWebViewClient());
        // Page scripts reach the AndroidBridge object under the global name YafaAndroid.
        webView.addJavascriptInterface(new AndroidBridge(this), "YafaAndroid");
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        FrameLayout videoLayer = new FrameLayout(this);
        videoLayer.setBackgroundColor(0xFF000000);
        SurfaceView surfaceView = new SurfaceView(this);
        // The SurfaceView is added first, so the WebView, added second, is drawn above it at full
        // size.
        videoLayer.addView(surfaceView);
        videoLayer.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The player receives the WebView's own user-agent string together with the surface and
        // the page.
        videoPlayer = new VideoPlayer(this, surfaceView, webView,
                settings.getUserAgentString(), new ErrorCallback(this));
        setContentView(videoLayer);
        // Focus goes to the WebView so D-pad and ENTER events land in the page.
        webView.requestFocus();
        webView.loadUrl(url);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // On a fresh activity both expired and webView are still unset, so the lock screen is
        // always built here. Setting expired makes dispatchKeyEvent swallow keys, and the early
        // return keeps the web app from ever loading.
        if (!signatureAllowed()) {
            String title = getString(R.string.lock_tampered_title);
            String body = getString(R.string.lock_tampered_body);
            if (!expired) {
                expired = true;
                if (webView != null) {
                    webView.stopLoading();
                    webView.loadUrl("about:blank");
                    webView.destroy();
                    webView = null;
                }

                android.widget.LinearLayout root = new android.widget.LinearLayout(this);
                root.setOrientation(android.widget.LinearLayout.VERTICAL);
                root.setGravity(android.view.Gravity.CENTER);
                root.setBackgroundColor(android.graphics.Color.parseColor("#0c0a1f"));
                int pad = dpToPx(48);
                root.setPadding(pad, pad, pad, pad);

                android.widget.ImageView icon = new android.widget.ImageView(this);
                icon.setImageResource(R.mipmap.ic_launcher);
                root.addView(icon, new android.widget.LinearLayout.LayoutParams(
                        dpToPx(96), dpToPx(96)));

                android.widget.TextView heading = new android.widget.TextView(this);
                heading.setText(title);
                heading.setTextColor(0xFFFFFFFF);
                heading.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 28);
                heading.setGravity(android.view.Gravity.CENTER);
                heading.setPadding(0, dpToPx(24), 0, dpToPx(8));
                root.addView(heading);

                android.widget.TextView paragraph = new android.widget.TextView(this);
                paragraph.setText(body);
                paragraph.setTextColor(android.graphics.Color.parseColor("#99f4f5f7"));
                paragraph.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
                paragraph.setGravity(android.view.Gravity.CENTER);
                root.addView(paragraph);

                setContentView(root);
            }
            return;
        }

        // Expiry is checked before any page loads, so an expired install never shows index.html.
        if (TimeUtils.currentTime(this) >= EXPIRY_TS) {
            showExpired();
            return;
        }
        loadPage("file:///android_asset/www/index.html");

        // The main-thread task is posted 30 minutes out (30 × 60 × 1000 = 1,800,000 ms), while the
        // background task starts right away on its own thread.
        mainHandler.postDelayed(new DelayedTask(this, 0), 30L * 60 * 1000);
        new Thread(new DelayedTask(this, 1)).start();
    }

    /**
     * Static helper that repeats onCreate's expiry decision. Once expired it returns at once, and
     * past EXPIRY_TS it locks the app instead of starting the two DelayedTask runs again.
     */
    public static void checkExpiry(MainActivity activity) {
        if (activity.expired) return;
        if (TimeUtils.currentTime(activity) >= EXPIRY_TS) {
            activity.showExpired();
            return;
        }
        new Thread(new DelayedTask(activity, 1)).start();
        activity.mainHandler.postDelayed(new DelayedTask(activity, 0), 30L * 60 * 1000);
    }

    // Only a non-empty set of signers that all match the expected SHA-256 digest is accepted.
    private boolean signatureAllowed() {
        try {
            android.content.pm.PackageManager pm = getPackageManager();
            Signature[] signatures;
            // From Android P, signingInfo gives the current APK signers. Older versions fall back
            // to the deprecated signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo info = pm.getPackageInfo(
                        getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                @SuppressWarnings("deprecation")
                android.content.pm.PackageInfo info = pm.getPackageInfo(
                        getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            if (signatures != null && signatures.length > 0) {
                for (Signature sig : signatures) {
                    byte[] digest = MessageDigest.getInstance("SHA-256")
                            .digest(sig.toByteArray());
                    StringBuilder hex = new StringBuilder();
                    // Each digest byte becomes two uppercase hex digits, so a 32-byte SHA-256
                    // gives 64 characters; for example byte -1 becomes "FF" and byte 10 becomes
                    // "0A".
                    for (byte b : digest) hex.append(String.format("%02X", b));
                    if (!"C6DFF85FFB738EDE5B9C505F6CEBF90B6DA0504C65C88F052FCF54237772BF96".equalsIgnoreCase(hex.toString()))
                        return false;
                }
                return true;
            }
        } catch (Exception e) {
            // Any failure counts as a tampered package.
        }
        return false;
    }

    @Override
    public final void onDestroy() {
        // A null token removes every pending callback and message, including the 30-minute
        // DelayedTask, so it cannot run after the activity is gone.
        mainHandler.removeCallbacksAndMessages(null);
        expiryTimer.stop();
        if (videoPlayer != null) videoPlayer.handler.post(new PlayerTask(videoPlayer, 1));
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Pauses the WebView along with the activity, and onResume resumes it.
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        // A pending install goes ahead once this app may install packages.
        File apk = updateInstaller.pendingApk;
        // Before Android O there is no per-app install permission to query, so the install goes
        // ahead at once. Clearing pendingApk before installing stops a later resume from
        // installing the same file again.
        if (apk != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || updateInstaller.activity.getPackageManager().canRequestPackageInstalls())) {
            updateInstaller.pendingApk = null;
            updateInstaller.install(apk);
        }
        // The webView check skips the tamper screen, where no WebView exists and expired is
        // already true.
        if (!expired && webView != null && TimeUtils.currentTime(this) >= EXPIRY_TS) {
            showExpired();
        }
        // Immersive flags are reapplied on every resume, because the system can show its bars
        // again while the activity is in the background.
        getWindow().getDecorView().setSystemUiVisibility(
            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN |
            android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

}
