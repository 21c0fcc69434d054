/*
 * Runs one of several jobs chosen by kind, taking its inputs from three untyped slots whose types
 * depend on that kind. The default job downloads an update package over HTTPS into a cache
 * directory and hashes it with SHA-256 while writing it. It reports progress and errors through
 * the installer's callback and hands a verified file to a UI task on the activity's thread. Kind 1
 * forwards an event to page script in the activity's WebView, and kind 2 builds and shows a dialog
 * holding its own WebView. Kind 3 reloads a period queue tracker from a queue source, and kind 0
 * flushes and releases an AudioTrack.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.zallelix.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    // Selects which job run() performs.
    public final int kind;
    /**
     * What first, second and third hold depends on kind; run() casts them without checks, so a
     * value of the wrong type for the chosen kind throws ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public BackgroundTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // Any kind other than 0 to 3 falls into this download branch, not only one specific value.
        switch (kind) {
            default: {
                String url = (String) second;
                String expectedSha256 = (String) third;
                UpdateInstaller installer = (UpdateInstaller) first;
                ErrorCallback errorCallback = installer.callback;
                try {
                    // The scheme is checked before any storage or network work, and the message
                    // "not https" is what the error callback receives.
                    if (!url.startsWith("https://")) {
                        throw new IOException("not https");
                    }
                    MainActivity activity = installer.activity;
                    // From API 24 the file goes into an "updates" folder under the internal cache.
                    // Earlier versions use the external cache dir, which is null when external
                    // storage is unavailable, hence the null check.
                    File cacheDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new File(activity.getCacheDir(), "updates") : activity.getExternalCacheDir();
                    if (cacheDir == null) {
                        throw new IOException("no storage");
                    }
                    // mkdirs is only tried when the directory is missing; if it fails, the same
                    // "no storage" error is reported as for a null directory.
                    if (cacheDir.isDirectory() || cacheDir.mkdirs()) {
                        // The name is fixed, so each download overwrites the file left by the
                        // previous one.
                        File file = new File(cacheDir, "zallelix-update.apk");
                        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                        httpURLConnection.setConnectTimeout(15000);
                        httpURLConnection.setReadTimeout(30000);
                        httpURLConnection.setInstanceFollowRedirects(true);
                        // getResponseCode sends the request and follows redirects. Only 200 is
                        // accepted, so any other code, including 206 or 304, is reported as "HTTP
                        // <code>".
                        int responseCode = -1;
                        try {
                            responseCode = httpURLConnection.getResponseCode();
                        } finally {
                            // Only a 200 answer keeps the connection, for the body read below.
                            if (responseCode != 200) {
                                httpURLConnection.disconnect();
                            }
                        }
                        if (responseCode == 200) {
                            // This is -1 when the server sends no length; the percent computed
                            // below then stays -1.
                            long contentLengthLong = httpURLConnection.getContentLengthLong();
                            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                            // The connection is released once the body has been read or reading failed.
                            try (InputStream inputStream = httpURLConnection.getInputStream();
                                 OutputStream fileOutputStream = new FileOutputStream(file)) {
                                byte[] buffer = new byte[65536];
                                long downloaded = 0;
                                // -2 makes sure the first progress value is always reported.
                                int lastPercent = -2;
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    // read returns -1 at end of stream; a zero-length read is
                                    // treated as the end as well.
                                    if (read <= 0) {
                                        break;
                                    }
                                    fileOutputStream.write(buffer, 0, read);
                                    messageDigest.update(buffer, 0, read);
                                    downloaded += read;
                                    // The multiply happens in long, so large files cannot
                                    // overflow. Example: with a length of 1,000,000 and 65,536
                                    // bytes read, 6,553,600 / 1,000,000 gives 6. Only changes are
                                    // sent, so a known length yields at most 101 progress events,
                                    // and an unknown length yields a single "-1".
                                    int percent = contentLengthLong > 0 ? (int) ((downloaded * 100) / contentLengthLong) : -1;
                                    if (percent != lastPercent) {
                                        errorCallback.onEvent("progress", String.valueOf(percent));
                                        lastPercent = percent;
                                    }
                                }
                            } finally {
                                httpURLConnection.disconnect();
                            }
                            // Each digest byte becomes two lowercase hex digits, giving 64
                            // characters. The comparison ignores case, so an uppercase expected
                            // hash still matches; a null expected hash never matches and ends in
                            // the checksum error.
                            StringBuilder stringBuilder = new StringBuilder();
                            for (byte value : messageDigest.digest()) {
                                stringBuilder.append(String.format("%02x", value));
                            }
                            if (stringBuilder.toString().equalsIgnoreCase(expectedSha256)) {
                                // Below API 24 the file sits in the external cache and is made
                                // readable by every app, because ownerOnly is false.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    file.setReadable(true, false);
                                }
                                // The verified file goes to the UI thread, and the return skips
                                // the delete and checksum error below.
                                activity.runOnUiThread(new UiTask(installer, file, 27));
                                return;
                            }
                            // A download whose hash does not match is removed before the error is
                            // reported.
                            file.delete();
                            throw new IOException("checksum");
                        } else {
                            throw new IOException("HTTP " + responseCode);
                        }
                    } else {
                        throw new IOException("no storage");
                    }
                } catch (Exception e) {
                    // Every Exception lands here, including bad URLs, a missing digest algorithm
                    // and cast failures. A null message is sent as the text "null".
                    errorCallback.onEvent("error", String.valueOf(e.getMessage()));
                }
                return;
            }
            case 1:
                WebView webView = ((MainActivity) first).webView;
                if (webView != null) {
                    // The event name is placed raw between single quotes, while the payload is
                    // JSON-quoted. The script call does nothing unless window.YafaUpdate exists,
                    // and the event is dropped when the activity has no WebView.
                    webView.evaluateJavascript("window.YafaUpdate&&YafaUpdate.event('" + second + "'," + JSONObject.quote((String) third) + ")", null);
                    return;
                }
                return;
            case 2:
                final MainActivity parentActivity = ((AndroidBridge) first).activity;
                // Nothing is built or shown once the activity is finishing.
                if (!parentActivity.isFinishing()) {
                    final String pageUrl = (String) second;
                    final Dialog dialog = new Dialog(parentActivity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LinearLayout linearLayout = new LinearLayout(parentActivity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(Color.rgb(28, 24, 54));
                    gradientDrawable.setCornerRadius(UiUtils.dp(parentActivity, 18.0f));
                    linearLayout.setBackground(gradientDrawable);
                    linearLayout.setClipToOutline(true);
                    LinearLayout headerLayout = new LinearLayout(parentActivity);
                    headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                    headerLayout.setGravity(Gravity.CENTER_VERTICAL);
                    headerLayout.setPadding(UiUtils.dp(parentActivity, 18.0f), UiUtils.dp(parentActivity, 6.0f), UiUtils.dp(parentActivity, 6.0f), UiUtils.dp(parentActivity, 6.0f));
                    TextView textView = new TextView(parentActivity);
                    // A null title is shown as empty text.
                    textView.setText(third != null ? (String) third : "");
                    textView.setTextColor(Color.WHITE);
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
                    textView.setSingleLine(true);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    // The zero width with weight 1 gives the title all space left over by the two
                    // buttons, which keeps them at the right edge while a long title is
                    // ellipsized.
                    headerLayout.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    View openButton = UiUtils.iconButton(parentActivity, "↗");
                    View closeButton = UiUtils.iconButton(parentActivity, "✕");
                    headerLayout.addView(openButton);
                    headerLayout.addView(closeButton);
                    linearLayout.addView(headerLayout);
                    final ProgressBar progressBar = new ProgressBar(parentActivity, null, android.R.attr.progressBarStyleHorizontal);
                    progressBar.setMax(100);
                    // The bar is 3dp tall with a range of 0 to 100, and it is passed to both the
                    // WebViewClient and the WebChromeClient created below.
                    linearLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dp(parentActivity, 3.0f)));
                    final WebView pageView = new WebView(parentActivity);
                    WebSettings settings = pageView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    // JavaScript and DOM storage are on, while file and content URL access are
                    // turned off for the loaded page.
                    settings.setAllowFileAccess(false);
                    settings.setAllowContentAccess(false);
                    pageView.setWebViewClient(new ProgressWebViewClient(progressBar));
                    pageView.setWebChromeClient(new ProgressChromeClient(progressBar));
                    // The zero height with weight 1 lets the page fill the space below the header
                    // and the progress bar.
                    linearLayout.addView(pageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                    openButton.setOnClickListener(new OpenInBrowserListener(pageView, pageUrl, parentActivity, dialog));
                    closeButton.setOnClickListener(new DismissClickListener(dialog));
                    dialog.setOnKeyListener(new BackKeyListener(pageView, dialog));
                    dialog.setOnDismissListener(new WebViewDismissListener(pageView));
                    dialog.setContentView(linearLayout);
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // A transparent window background lets the rounded gradient corners show;
                        // setClipToOutline above clips the children to that shape.
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        int widthPixels = parentActivity.getResources().getDisplayMetrics().widthPixels;
                        int heightPixels = parentActivity.getResources().getDisplayMetrics().heightPixels;
                        // The dialog takes 92% of the screen width and 88% of its height; for
                        // example, 1080 by 2400 pixels gives 994 by 2112.
                        window.setLayout(Math.round(widthPixels * 0.92f), Math.round(heightPixels * 0.88f));
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        window.setDimAmount(0.6f);
                    }
                    dialog.show();
                    // The page starts loading only after the dialog is shown.
                    pageView.loadUrl(pageUrl);
                    return;
                }
                return;
            case 3:
                PlayerEventRelay relay = (PlayerEventRelay) first;
                PlayerControl player = relay.tracker.player;
                QueueSource source = (QueueSource) second;
                PeriodList periods = source.periods();
                PeriodQueueTracker queueTracker = relay.tracker.queueTracker;
                // getClass() acts as a null check here and throws NullPointerException when the
                // tracker is missing.
                queueTracker.getClass();
                // The tracker's queue is replaced with a copy of the source's periods.
                queueTracker.queue = FrozenList.copyOf(periods);
                // With an empty list, playing and reading keep their old values; the null check on
                // third at reading.getClass() runs only when the list has items.
                if (!periods.isEmpty()) {
                    queueTracker.playing = periods.get(0);
                    PeriodId reading = (PeriodId) third;
                    reading.getClass();
                    queueTracker.reading = reading;
                }
                // current is resolved from the queue only when it is still unset; an existing
                // value is kept.
                if (queueTracker.current == null) {
                    queueTracker.current = PeriodQueueTracker.resolveCurrent(player, queueTracker.queue, queueTracker.playing, queueTracker.period);
                }
                // The tracker is refreshed against the player's current timeline every time,
                // whether or not current changed.
                queueTracker.refresh(((MediaPlayerCore) player).currentTimeline());
                return;
            case 0: {
                AudioTrack audioTrack = (AudioTrack) first;
                Handler handler = (Handler) second;
                ReleaseListener listener = (ReleaseListener) third;
                // The try/finally makes the listener post and the count decrement happen even if
                // flush or release throws; that exception still propagates afterwards.
                try {
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    // The listener is only notified when the handler's thread is still alive;
                    // otherwise the notification is skipped.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(new PostedTask(3, listener));
                    }
                    // The shared executor is shut down once the last pending release has finished.
                    synchronized (AudioTrackReleaser.releaseLock) {
                        // The release that brings the count to zero shuts the executor down and
                        // clears the static field while holding the lock.
                        if (--AudioTrackReleaser.pendingReleaseCount == 0) {
                            ExecutorService executor = AudioTrackReleaser.releaseExecutor;
                            executor.shutdown();
                            AudioTrackReleaser.releaseExecutor = null;
                        }
                    }
                }
                return;
            }
        }
    }
}
