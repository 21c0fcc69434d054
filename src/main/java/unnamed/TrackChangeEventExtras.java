/*
 * Sets the audio sample rate or the language of a TrackChangeEvent.Builder.
 */
package unnamed;

import android.media.metrics.TrackChangeEvent.Builder;

public final class TrackChangeEventExtras {
    public static void setAudioSampleRate(Builder b, int v) { b.setAudioSampleRate(v); }
    public static void setLanguage(Builder b, String v) { b.setLanguage(v); }
}
