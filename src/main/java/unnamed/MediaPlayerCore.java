/*
 * A small player on the device's decoders. App-thread calls become messages to a playback thread,
 * which plays the URL's first video and audio tracks by a PlaybackClock and posts its state back
 * to the app thread's listeners. States: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
package unnamed;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.metrics.MediaMetricsManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Both handlers call back into the one handleMessage, which tells commands (below STATE) from
 * events by their what value.
 */
public final class MediaPlayerCore implements PlayerControl, ReleaseListener, Handler.Callback {
    // Commands on the playback thread; events (from STATE) on the app thread.
    static final int PREPARE = 0, PLAY = 1, SEEK = 2, STOP = 3, RELEASE = 4, SURFACE = 5, WORK = 6;
    /**
     * Event codes start at STATE, so every value below it is a playback-thread command.
     */
    static final int STATE = 7, ERROR = 8, TIMELINE = 9;

    public final Map<String, String> headers;
    public final PlaybackAnalytics analytics;
    public final ArrayList<PlayerListener> listeners = new ArrayList<>();
    public final SurfaceBridge bridge = new SurfaceBridge(this);
    public final PlaybackClock clock = new PlaybackClock();
    public final HandlerThread thread = new HandlerThread("playback");
    public final Handler appHandler = Util.createHandler(this), handler;
    public final boolean usesHolderSurface = true;
    /**
     * Written on the playback thread in open() and read from the app thread through
     * currentTimeline().
     */
    public volatile TimelineSnapshot timeline;
    public volatile long durationMs;
    /**
     * Set on the app thread and read by doWork() on the playback thread.
     */
    public volatile boolean playWhenReady;
    // App thread.
    public Surface ownedSurface;
    public int state = 1, surfaceWidth, surfaceHeight;
    public boolean playing;
    // Playback thread.
    public FrameRenderer video;
    public SoundRenderer audio;
    public Surface surface;
    /**
     * tracksReleasing counts pending AudioTrack releases; it is decremented in
     * onAudioTrackReleased.
     */
    public int playbackState = 1, tracksReleasing;
    public boolean released;

    public MediaPlayerCore(Context context, String userAgent) {
        headers = Collections.singletonMap("User-Agent", userAgent);
        MediaMetricsListener metrics = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaMetricsManager m = context.getSystemService(MediaMetricsManager.class);
            if (m != null) metrics = new MediaMetricsListener(context, m.createPlaybackSession());
        }
        analytics = new PlaybackAnalytics(this, metrics);
        // The thread must be started before getLooper() can give the looper to the playback
        // handler.
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public TimelineSnapshot currentTimeline() {
        return timeline;
    }

    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public void setOutputSurface(Surface surface) {
        // The playback thread gets the new surface by message; the previously owned surface is
        // released here on the app thread.
        handler.obtainMessage(SURFACE, surface).sendToTarget();
        if (ownedSurface != null) ownedSurface.release();
        ownedSurface = null;
    }

    public void onSurfaceSizeChanged(int width, int height) {
        // Reporting the same size again fires no event.
        if (width == surfaceWidth && height == surfaceHeight) return;
        surfaceWidth = width;
        surfaceHeight = height;
        for (PlayerListener l : listeners) l.onSurfaceSizeChanged(width, height);
    }

    public void prepare(String url) {
        handler.obtainMessage(PREPARE, url).sendToTarget();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // Listeners hear only a real change, with reason 1, and isPlaying is recomputed at once.
        if (playWhenReady != this.playWhenReady) {
            this.playWhenReady = playWhenReady;
            for (PlayerListener l : listeners) l.onPlayWhenReadyChanged(1, playWhenReady);
            updatePlaying();
        }
        // PLAY is sent even without a change; its only effect is to restart the WORK loop.
        handler.sendEmptyMessage(PLAY);
    }

    public void seekTo(long positionMs) {
        // The from-position is the clock's position in ms, reported before the playback thread has
        // seeked.
        PositionInfo from = new PositionInfo(clock.positionUs() / 1000);
        for (PlayerListener l : listeners) l.onPositionDiscontinuity(1, from, new PositionInfo(positionMs));
        handler.obtainMessage(SEEK, positionMs).sendToTarget();
    }

    public void stop() {
        handler.sendEmptyMessage(STOP);
    }

    public void release() {
        // Drops the surface first, so the playback thread gets SURFACE null ahead of RELEASE.
        setOutputSurface(null);
        handler.sendEmptyMessage(RELEASE);
    }

    public void updatePlaying() {
        // Playing only when state is 3 (ready) and playWhenReady is true; buffering pauses it.
        boolean now = state == 3 && playWhenReady;
        if (now == playing) return;
        playing = now;
        for (PlayerListener l : listeners) l.onIsPlayingChanged(now);
    }

    @Override
    public boolean handleMessage(Message m) {
        // Any command exception resets the renderers, returns to idle and posts ERROR to the app
        // thread.
        if (m.what < STATE) {
            try {
                command(m);
            } catch (Exception e) {
                reset();
                setPlaybackState(1);
                // String.valueOf turns a null exception message into the text "null".
                appHandler.obtainMessage(ERROR, String.valueOf(e.getMessage())).sendToTarget();
            }
        } else if (m.what == STATE) {
            state = m.arg1;
            for (PlayerListener l : listeners) l.onPlaybackStateChanged(state);
            updatePlaying();
        } else if (m.what == ERROR) {
            for (PlayerListener l : listeners) l.onPlayerError(new PlayerError((String) m.obj));
        } else {
            // TIMELINE: each listener gets the timeline, then an item transition with reason 3.
            TimelineSnapshot t = (TimelineSnapshot) m.obj;
            for (PlayerListener l : listeners) {
                l.onTimelineChanged(t);
                l.onMediaItemTransition((PlaylistItem) t.period.item, 3);
            }
        }
        return true;
    }

    public void command(Message m) throws Exception {
        switch (m.what) {
            case PREPARE:
                // Any earlier renderers are released, and the clock goes back to 0 before opening.
                reset();
                clock.reset(0);
                setPlaybackState(2);
                open((String) m.obj);
                break;
            case PLAY:
                // PLAY only falls through to the WORK restart below.
                break;
            case SEEK:
                long us = Util.toMicros((Long) m.obj);
                clock.reset(us);
                if (video != null) video.seek(us);
                if (audio != null) audio.seek(us);
                // An idle player stays idle; ready or ended goes back to buffering until the
                // renderers are ready again.
                if (playbackState != 1) setPlaybackState(2);
                break;
            case STOP:
            case RELEASE:
                reset();
                analytics.onStopped();
                setPlaybackState(1);
                // Quits now if no AudioTrack release is pending; otherwise onAudioTrackReleased
                // quits the thread.
                released = m.what == RELEASE;
                if (released && tracksReleasing == 0) thread.quit();
                // Returning here skips the WORK restart, so a stopped player does no more work.
                return;
            case SURFACE:
                surface = (Surface) m.obj;
                // The video renderer rebuilds its codec at the clock's position.
                if (video != null) video.setSurface(surface);
                return;
            default:
                // WORK: doWork schedules its own next run.
                doWork();
                return;
        }
        // Work restarts at once after a command that changes it.
        handler.removeMessages(WORK);
        if (playbackState == 2 || playbackState == 3) handler.sendEmptyMessage(WORK);
    }

    // The playback thread ends once released and no AudioTrack release is pending.
    @Override
    public void onAudioTrackReleased() {
        // Each finished release counts down; the last one after RELEASE ends the thread.
        if (--tracksReleasing == 0 && released) thread.quit();
    }

    public MediaExtractor extractor(String url) throws IOException {
        MediaExtractor e = new MediaExtractor();
        e.setDataSource(url, headers);
        return e;
    }

    public void open(String url) throws IOException {
        MediaExtractor probe = extractor(url);
        // Starting below any real duration, so max keeps the longest; if no track has a duration,
        // durationMs below comes out as 0.
        long durationUs = -9223372036854775807L;
        for (int i = 0; i < probe.getTrackCount(); i++) {
            MediaFormat f = probe.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            // Only the first video track is taken, since video is set once found.
            boolean isVideo = video == null && mime.startsWith("video/");
            // Skips tracks that are neither video nor audio, and every audio track after the
            // first.
            if (!isVideo && (audio != null || !mime.startsWith("audio/"))) continue;
            // Each renderer reads its track through its own extractor.
            MediaExtractor e = extractor(url);
            e.selectTrack(i);
            if (isVideo) video = new FrameRenderer(this, e, f);
            else audio = new SoundRenderer(this, e, f);
            // The longest selected track wins: video 10_000_000 and audio 10_050_000 give
            // 10_050_000 us.
            if (f.containsKey(MediaFormat.KEY_DURATION)) durationUs = Math.max(durationUs, f.getLong(MediaFormat.KEY_DURATION));
        }
        probe.release();
        // The probe is already released; the throw makes handleMessage reset to idle and report
        // the error.
        if (video == null && audio == null) throw new IOException("no playable track");
        // 10_050_000 us becomes 10_050 ms, and negative values clamp to 0.
        durationMs = Math.max(0, durationUs / 1000);
        TimelineSnapshot t = new TimelineSnapshot(new PlaylistItem(url), durationUs);
        timeline = t;
        analytics.onItemPrepared(t);
        if (video != null) analytics.onFormat(1, video.format);
        if (audio != null) analytics.onFormat(0, audio.format);
        appHandler.obtainMessage(TIMELINE, t).sendToTarget();
    }

    public void doWork() throws Exception {
        // The clock runs only while ready and playWhenReady; buffering or a pause freezes the
        // position.
        if (playbackState == 3 && playWhenReady) clock.start();
        else clock.stop();
        boolean ready = true, ended = true;
        if (video != null) {
            video.step(clock.positionUs(), clock.started);
            // Video is ready at end of stream, after a reported first frame, or with no surface
            // once a frame has passed (stage not 0).
            ready = video.endOfStream || video.renderedFirstFrame || video.outputSurface == null && video.renderState.stage != 0;
            ended = video.endOfStream;
        }
        if (audio != null) {
            audio.step(clock.started);
            // Audio is ready once pcmEnd is positive or at end of stream; it has ended only at end
            // of stream with pcmOffset equal to pcmEnd.
            ready &= audio.pcmEnd > 0 || audio.endOfStream;
            ended &= audio.endOfStream && audio.pcmOffset == audio.pcmEnd;
        }
        // Ending stops the clock and enters 4; because 4 is neither 2 nor 3, no further WORK is
        // scheduled.
        if (ended) {
            clock.stop();
            setPlaybackState(4);
        } else if (ready && playbackState == 2) {
            setPlaybackState(3);
        }
        // Polls every 10 ms while buffering or ready.
        if (playbackState == 2 || playbackState == 3) handler.sendEmptyMessageDelayed(WORK, 10);
    }

    public void setPlaybackState(int s) {
        // Repeating the current state sends nothing to the listeners.
        if (s == playbackState) return;
        playbackState = s;
        // Entering buffering records the time that analytics later measures from.
        if (s == 2) analytics.onBuffering();
        appHandler.obtainMessage(STATE, s, 0).sendToTarget();
    }

    public void reset() {
        // Pending WORK is removed first, so no step runs on renderers that have been released.
        handler.removeMessages(WORK);
        if (video != null) video.release();
        if (audio != null) audio.release();
        video = null;
        audio = null;
        clock.stop();
    }
}
