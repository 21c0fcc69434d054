/*
 * Video for the page on the SurfaceView under its WebView: each "YafaVideo" call runs as a
 * PlayerTask on the app thread, events go to the page through the callback. The WebView is
 * transparent from the first frame until playback is idle or ended.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.zallelix.MainActivity;

public final class VideoPlayer implements PlayerListener {
    static final String[] STATES = {"", "idle", "buffering", "ready", "ended"};

    public final SurfaceView surfaceView;
    public final WebView webView;
    public final ErrorCallback callback;
    public final MediaPlayerCore core;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public VideoPlayer(MainActivity activity, SurfaceView surfaceView, WebView webView, String userAgent, ErrorCallback callback) {
        this.surfaceView = surfaceView;
        this.webView = webView;
        this.callback = callback;
        core = new MediaPlayerCore(activity, userAgent);
        core.addListener(this);
        surfaceView.getHolder().addCallback(core.bridge);
        webView.addJavascriptInterface(this, "YafaVideo");
    }

    @JavascriptInterface
    public void play(String url) {
        handler.post(new PlayerTask(this, 0, url));
    }

    @JavascriptInterface
    public void pause() {
        handler.post(new PlayerTask(this, 2, false));
    }

    @JavascriptInterface
    public void resume() {
        handler.post(new PlayerTask(this, 2, true));
    }

    @JavascriptInterface
    public void seekTo(long ms) {
        handler.post(new PlayerTask(this, 3, ms));
    }

    @JavascriptInterface
    public void stop() {
        handler.post(new PlayerTask(this, 4));
    }

    @JavascriptInterface
    public long position() {
        return core.clock.positionUs() / 1000;
    }

    @JavascriptInterface
    public long duration() {
        return core.durationMs;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == 1 || state == 4) webView.setBackgroundColor(0xFF000000);
        callback.onEvent("video", STATES[state]);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying || core.state == 3) callback.onEvent("video", isPlaying ? "playing" : "paused");
    }

    @Override
    public void onPlayerError(PlayerError playerError) {
        callback.onEvent("video-error", playerError.message);
    }

    @Override
    public void onRenderedFirstFrame() {
        webView.setBackgroundColor(0);
    }

    // Fits the video into the SurfaceView's parent, centred.
    @Override
    public void onVideoSizeChanged(VideoSize size) {
        View parent = (View) surfaceView.getParent();
        float scale = Math.min(parent.getWidth() / (float) size.width, parent.getHeight() / (float) size.height);
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(size.width * scale), Math.round(size.height * scale), Gravity.CENTER));
    }

    // Events this player has no use for.
    public void onPlaybackSuppressionReasonChanged(int a) {}
    public void onAudioSessionIdChanged(int a) {}
    public void onAudioAttributesChanged(AudioSettings a) {}
    public void onRepeatModeChanged(int a) {}
    public void onShuffleModeEnabledChanged(boolean a) {}
    public void onDeviceInfoChanged(DeviceInfo a) {}
    public void onDeviceVolumeChanged(int a, boolean b) {}
    public void onLoadingChanged(boolean a) {}
    public void onTimelineChanged(TimelineSnapshot a) {}
    public void onTracksChanged(TrackGroups a) {}
    public void onTrackSelectionParametersChanged(TrackSelectionParams a) {}
    public void onMediaItemTransition(PlaylistItem a, int b) {}
    public void onPlayWhenReadyChanged(int a, boolean b) {}
    public void onPositionDiscontinuity(int a, PositionInfo b, PositionInfo c) {}
    public void onPlaybackParametersChanged(PlaybackSettings a) {}
    public void onSurfaceSizeChanged(int a, int b) {}
    public void onCues(SubtitleCues a) {}
    public void onMediaMetadataChanged(TimelineSnapshot a) {}
    public void onMetadata(TimedMetadata a) {}
}
