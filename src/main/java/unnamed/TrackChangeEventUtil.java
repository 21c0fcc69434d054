/*
 * Makes a TrackChangeEvent.Builder and sets one field each of it.
 */
package unnamed;

import android.media.metrics.TrackChangeEvent.Builder;

/**
 * Each method passes one value straight to TrackChangeEvent.Builder through a static call.
 */
public final class TrackChangeEventUtil {
    /**
     * The platform's track types: 0 audio, 1 video, 2 text.
     */
    public static Builder newBuilder(int trackType) { return new Builder(trackType); }
    /**
     * 1 is TrackChangeEvent.TRACK_STATE_ON.
     */
    public static void setTrackOn(Builder b) { b.setTrackState(1); }
    /**
     * 0 is TrackChangeEvent.TRACK_STATE_OFF.
     */
    public static void setTrackOff(Builder b) { b.setTrackState(0); }
    /**
     * One of the platform's TRACK_CHANGE_REASON_* values.
     */
    public static void setTrackChangeReason(Builder b, int v) { b.setTrackChangeReason(v); }
    public static void setContainerMimeType(Builder b, String v) { b.setContainerMimeType(v); }
    public static void setSampleMimeType(Builder b, String v) { b.setSampleMimeType(v); }
    public static void setCodecName(Builder b, String v) { b.setCodecName(v); }
    public static void setBitrate(Builder b, int v) { b.setBitrate(v); }
    public static void setWidth(Builder b, int v) { b.setWidth(v); }
    public static void setHeight(Builder b, int v) { b.setHeight(v); }
    public static void setChannelCount(Builder b, int v) { b.setChannelCount(v); }
    public static void setLanguageRegion(Builder b, String v) { b.setLanguageRegion(v); }
    public static void setVideoFrameRate(Builder b, float v) { b.setVideoFrameRate(v); }
}
