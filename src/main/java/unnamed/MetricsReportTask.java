/*
 * Reports playback metrics (kind 20) or a track change event (kind 17) on a listener's session.
 */
package unnamed;

import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;

public final class MetricsReportTask implements Runnable {
    public final MediaMetricsListener listener;
    public final Object event;
    public final int kind;

    public MetricsReportTask(MediaMetricsListener listener, Object event, int kind) {
        this.listener = listener;
        this.event = event;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kind 20 reports playback metrics; any other kind is cast to a TrackChangeEvent, so event
        // must match the kind.
        if (kind == 20) {
            listener.playbackSession.reportPlaybackMetrics((PlaybackMetrics) event);
        } else {
            listener.playbackSession.reportTrackChangeEvent((TrackChangeEvent) event);
        }
    }
}
