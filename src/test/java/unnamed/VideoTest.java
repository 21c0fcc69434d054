/*
 * Drives VideoPlayer, the page's YafaVideo interface, through Robolectric's fake media extractor
 * and codecs. The tests check the page events it sends, the surface height and WebView background
 * it sets, the release of its AudioTrack, and its analytics and metrics. start() registers a fake
 * stream and pass-through decoders, gives the player a surface and opens the URL paused. step()
 * advances the main looper 10 ms, drains the player's playback thread, then drains the main looper
 * again, so work posted by either side is seen within one step. shown() plays the part of the
 * device reporting a rendered frame.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.metrics.MediaMetricsManager;
import android.media.metrics.PlaybackMetrics;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import app.zallelix.MainActivity;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    static final String URL = "http://media.test/v.mp4";
    /**
     * JUnit makes a new instance per test, so each test has its own activity and looper state.
     */
    final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    final ShadowLooper main = shadowOf(Looper.getMainLooper());
    VideoPlayer p;

    /**
     * Copies input bytes to output unchanged, so decoding only moves the samples through.
     */
    static final class Copy implements ShadowMediaCodec.CodecConfig.Codec {
        public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
    }

    // URL opened paused: 100 video samples, 10 audio ones, all at time 0.
    void start(boolean audio) {
        a.loadPage("file:///android_asset/www/index.html");
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 180);
        // 10,000,000 µs, which the player reports as duration() 10000 ms.
        video.setLong(MediaFormat.KEY_DURATION, 10_000_000);
        DataSource source = DataSource.toDataSource(URL);
        // 6400 and 640 bytes make the comment's 100 and 10 samples, which fits 64-byte samples and
        // the 64-byte codec buffers below.
        ShadowMediaExtractor.addTrack(source, video, new byte[6400]);
        MediaFormat sound = MediaFormat.createAudioFormat("audio/aac", 44100, 2);
        sound.setString(MediaFormat.KEY_LANGUAGE, "en-US");
        if (audio) ShadowMediaExtractor.addTrack(source, sound, new byte[640]);
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(64, 64, new Copy());
        ShadowMediaCodec.addDecoder("video/avc", copy);
        ShadowMediaCodec.addDecoder("audio/aac", copy);
        p = (VideoPlayer) shadowOf(a.webView).getJavascriptInterface("YafaVideo");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(p.surfaceView).getFakeSurfaceHolder();
        // Calling surfaceCreated on every registered callback makes the player see the view's
        // surface as created.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        holder.emitSurfaceChanged(1, 320, 240);
        // The fake holder has no Surface; a texture's gives one.
        p.core.bridge.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        p.play(URL);
        // Pausing right after play lets one step prepare the stream without playing it.
        p.pause();
        step(1);
    }

    // 10 ms steps: playback thread, then app thread.
    void step(int n) {
        for (int i = 0; i < n; i++) {
            main.idleFor(Duration.ofMillis(10));
            // Draining the playback thread between the two main-looper passes delivers its posts
            // to the page in the same step.
            shadowOf(p.core.thread.getLooper()).idle();
            main.idle();
        }
    }

    // The codec's frame-rendered listener, called as the device calls it.
    void shown(long us) {
        MediaCodec c = p.core.video.codec.codec;
        ((MediaCodec.OnFrameRenderedListener) ReflectionHelpers.getField(c, "mOnFrameRenderedListener")).onFrameRendered(c, us, 0);
        shadowOf(p.core.thread.getLooper()).idle();
        main.idle();
    }

    void event(String s) {
        String js = shadowOf(a.webView).getLastEvaluatedJavascript();
        // The last script is also the failure message, so a mismatch shows what the page actually
        // got.
        assertTrue(js, js.contains(s));
    }

    int background() {
        return shadowOf(a.webView).getBackgroundColor();
    }

    int height() {
        return p.surfaceView.getLayoutParams().height;
    }

    @Test
    public void playsVideo() {
        start(true);
        // Media requests carry the WebView's user agent.
        assertEquals(a.webView.getSettings().getUserAgentString(), p.core.headers.get("User-Agent"));
        event("'video',\"buffering");
        assertEquals(10000, p.duration());
        // Audio is already written to the track while paused after preparing.
        assertTrue(p.core.audio.track.getPlaybackHeadPosition() > 0);
        shown(0);
        step(1);
        event("'video',\"ready");
        // The first shown frame makes the WebView background transparent (0) and sets the surface
        // height to 180 for the 320x180 format.
        assertEquals(0, background());
        assertEquals(180, height());
        p.resume();
        step(1);
        event("'video',\"playing");
        p.pause();
        step(1);
        event("'video',\"paused");
        p.seekTo(5000);
        step(1);
        event("'video',\"buffering");
        // A seek reports buffering, and the position is at least the target.
        assertTrue(p.position() >= 5000);
        p.resume();
        shown(0);
        step(2);
        event("'video',\"playing");
        p.stop();
        step(1);
        event("'video',\"idle");
        // Stopping turns the WebView background black again.
        assertEquals(0xFF000000, background());
        p.play(URL);
        step(1);
        shown(0);
        // All samples are at time 0, so 30 steps of playing reach the end.
        step(30);
        event("'video',\"ended");
        // A URL with no registered tracks fails with "no playable track".
        p.play("http://media.test/none");
        step(1);
        event("'video-error',\"no playable track");
    }

    @Test
    public void frameCallbackRules() {
        start(false);
        FrameRenderer r = p.core.video;
        shown(0);
        // The layout and background are changed by hand, so the asserts below show that a second
        // same-size frame neither resizes nor clears the background again.
        p.surfaceView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        a.webView.setBackgroundColor(0xFF000000);
        shown(0);
        assertEquals(1, height()); // same size: not sent again
        assertEquals(0xFF000000, background()); // first frame: once
        // A pending format applies only when a frame at its time, 5 µs, is shown.
        r.pendingFormat = MediaFormat.createVideoFormat("video/avc", 240, 180);
        r.pendingFormatUs = 5;
        shown(5);
        assertEquals(240, height());
        p.seekTo(0);
        step(1);
        shown(0);
        assertEquals(0, background()); // first frame again after a seek
        // A frame reported at Long.MAX_VALUE is followed by ended on the next step.
        shown(Long.MAX_VALUE);
        step(1);
        event("'video',\"ended");
        // An empty format makes the frame callback fail. The error is held in pendingError and
        // reaches the page as a video-error only after the next seek's step.
        r.pendingFormat = new MediaFormat();
        shown(6);
        assertNotNull(r.pendingError);
        p.seekTo(0);
        step(1);
        event("'video-error',\"java.lang.NullPointerException");
    }

    @Test
    public void releasesAudio() throws Exception {
        start(true);
        AudioTrack track = p.core.audio.track;
        // Kind 1 ends the playback thread; join waits up to 5 s for it.
        new PlayerTask(p, 1).run();
        p.core.thread.join(5000);
        assertFalse(p.core.thread.isAlive());
        assertEquals(0, p.core.tracksReleasing); // the core heard of the release
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        // AudioTrackReleaser releases tracks on a static executor, which is cleared to null with
        // its pending count at 0 once done; awaitTermination covers a release still running.
        ExecutorService e = AudioTrackReleaser.releaseExecutor;
        if (e != null) e.awaitTermination(5, TimeUnit.SECONDS);
        assertNull(AudioTrackReleaser.releaseExecutor);
        assertEquals(0, AudioTrackReleaser.pendingReleaseCount);
    }

    @Test
    public void analyticsOfPlayedUrl() {
        start(true);
        PeriodQueueTracker t = p.core.analytics.queueTracker;
        MediaMetricsListener l = p.core.analytics.metrics;
        String session = null;
        // Two passes, the second after replaying the URL: each must track one period for the URL
        // that is playing, reading and current at once, under a new session id.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                p.play(URL);
                step(1);
            }
            assertEquals(URL, ((PlaylistItem) t.queue.get(0).periodUid).uri);
            assertSame(t.queue.get(0), t.playing);
            assertSame(t.playing, t.reading);
            assertSame(t.playing, t.current);
            assertNotEquals(session, session = l.sessionId);
        }
        PlaybackMetrics m = l.metricsBuilder.build();
        // In Android's PlaybackMetrics, type 1 is video on demand and DRM type 0 is none.
        assertEquals(10000, m.getMediaDurationMillis());
        assertEquals(0, m.getDrmType());
        assertEquals(1, m.getPlaybackType());
        assertEquals(320, l.videoFormat.width);
        assertEquals("en-US", l.audioFormat.language);
        p.stop();
        step(1);
        // Stopping ends the session and drops the recorded formats.
        assertNull(l.sessionId);
        assertNull(l.videoFormat);
    }

    @Test
    public void metricsRules() {
        Context c = RuntimeEnvironment.getApplication();
        // A listener with its own playback session, opened by hand, so no player is needed.
        MediaMetricsListener l = new MediaMetricsListener(c, c.getSystemService(MediaMetricsManager.class).createPlaybackSession());
        String[] levels = {"L1", "L3-fallback", "L3", "L2"};
        PlaybackEventTime e = null;
        for (int i = 0; i < 4; i++) {
            PlaylistItem item = new PlaylistItem(URL, new DrmConfig(PlayerUtil.WIDEVINE, levels[i]));
            e = new PlaybackEventTime(new TimelineSnapshot(item, -9223372036854775807L), new PeriodId(item));
            l.sessionManager.open(e);
            PlaybackMetrics m = l.metricsBuilder.build();
            // Android's DRM type constants give Widevine L1 3, L3 fallback 5, L3 4, and any other
            // level such as L2 1 (other).
            assertEquals(new int[] {3, 5, 4, 1}[i], m.getDrmType());
            // Playback type 2, live, with duration -1 when the timeline gives no duration.
            assertEquals(2, m.getPlaybackType());
            assertEquals(-1, m.getMediaDurationMillis());
        }
        PeriodId ad = new PeriodId(e.periodId.periodUid);
        ad.ad = true;
        String session = l.sessionId;
        // Clearing for an ad period or for another session id keeps the session; only the matching
        // id with the content period ends it.
        l.clearSession(new PlaybackEventTime(e.timeline, ad), session);
        l.clearSession(e, "other");
        assertSame(session, l.sessionId);
        l.reportTrackChange(1, 0, null, 0); // a track switched off
        l.clearSession(e, session);
        assertNull(l.sessionId);
    }
}
