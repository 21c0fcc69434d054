/*
 * Sets one field each of a PlaybackMetrics.Builder.
 */
package unnamed;

import android.media.metrics.PlaybackMetrics.Builder;

public final class PlaybackMetricsUtil {
    // A PlaybackMetrics.STREAM_TYPE_*.
    public static void setPlaybackType(Builder b, int v) { b.setStreamType(v); }
    public static void setDroppedFrames(Builder b, int v) { b.setVideoFramesDropped(v); }
    // Underruns: the nearest to rebuffers.
    public static void setRebufferCount(Builder b, int v) { b.setAudioUnderrunCount(v); }
    public static void setSessionDroppedFrames(Builder b, long v) { b.setVideoFramesDropped((int) v); }
    // Time spent opening the media.
    public static void setBufferedDuration(Builder b, long v) { b.setNetworkTransferDurationMillis(v); }
    // 1 = STREAM_SOURCE_NETWORK, 0 = unknown.
    public static void setBuffered(Builder b, int v) { b.setStreamSource(v); }
    public static void setDrmType(Builder b, int v) { b.setDrmType(v); }
    public static void setMediaDuration(Builder b, long v) { b.setMediaDurationMillis(v); }
    // 1/2 = PLAYBACK_TYPE_VOD/LIVE.
    public static void setDurationType(Builder b, int v) { b.setPlaybackType(v); }
}
