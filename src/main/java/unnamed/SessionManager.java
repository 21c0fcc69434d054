/*
 * Opens and ends the media metrics session of each played item; its lock guards the current id.
 */
package unnamed;

import android.media.metrics.PlaybackMetrics;

import java.util.UUID;

public final class SessionManager {
    public MediaMetricsListener listener;
    public String currentSessionId;

    public synchronized void open(PlaybackEventTime eventTime) {
        listener.sessionId = currentSessionId = UUID.randomUUID().toString();
        listener.metricsBuilder = new PlaybackMetrics.Builder();
        // MediaExtractor reads no adaptive streams.
        listener.playbackType = PlaybackMetrics.STREAM_TYPE_PROGRESSIVE;
        listener.updateWindow(eventTime.timeline, eventTime.periodId);
    }

    public synchronized void close(PlaybackEventTime eventTime) {
        if (currentSessionId != null) {
            listener.clearSession(eventTime, currentSessionId);
            currentSessionId = null;
        }
    }
}
