/*
 * The player's analytics, fed on its playback thread: period queue changes go to the queue tracker,
 * and with media metrics each played item gets a session.
 */
package unnamed;

import android.media.MediaFormat;
import android.os.SystemClock;

public final class PlaybackAnalytics {
    public final PlayerControl player;
    public final MediaMetricsListener metrics;
    public final PeriodQueueTracker queueTracker = new PeriodQueueTracker();
    public final PlayerEventRelay relay = new PlayerEventRelay(this);
    public long bufferingSince;

    public PlaybackAnalytics(MediaPlayerCore player, MediaMetricsListener metrics) {
        this.player = player;
        this.metrics = metrics;
    }

    // Buffering began as the media started to open, over the network.
    public void onItemPrepared(TimelineSnapshot timeline) {
        PeriodId id = new PeriodId(timeline.period.item);
        PeriodList periods = new PeriodList();
        periods.add(id);
        relay.onQueueChanged(periods, id);
        if (metrics != null) {
            onStopped();
            metrics.sessionManager.open(new PlaybackEventTime(timeline, id));
            metrics.bufferedDurations.put(metrics.sessionId, SystemClock.elapsedRealtime() - bufferingSince);
        }
    }

    // A null format: the track is off. State 1: a track's first format.
    public void onFormat(int trackType, MediaFormat format) {
        MediaMetricsListener l = metrics;
        if (l != null && l.isCurrentSession(l.sessionId == null ? null : new PendingSession(l.sessionId))) {
            TrackFormat f = format == null ? null : new TrackFormat(format);
            int state = (trackType == 1 ? l.videoFormat : l.audioFormat) == null ? 1 : 0;
            if (trackType == 1) {
                l.videoFormat = f;
            } else {
                l.audioFormat = f;
            }
            l.reportTrackChange(trackType, SystemClock.elapsedRealtime(), f, state);
        }
    }

    public void onDroppedFrames(int count) {
        MediaMetricsListener l = metrics;
        if (l != null && l.sessionId != null) {
            l.droppedFrames += count;
            l.droppedFrameCounts.put(l.sessionId, (long) l.droppedFrames);
        }
    }

    // Buffering within a session (after a seek) is a rebuffer.
    public void onBuffering() {
        bufferingSince = SystemClock.elapsedRealtime();
        if (metrics != null && metrics.sessionId != null) {
            metrics.rebufferCount++;
        }
    }

    public void onStopped() {
        if (metrics != null) {
            metrics.sessionManager.close(new PlaybackEventTime(queueTracker.timeline, queueTracker.current));
        }
    }
}
