/*
 * A track's format as media metrics report it, from its MediaFormat; -1 or null where that does
 * not say (it never names the container; the frame rate may be an int or a float).
 */
package unnamed;

import android.media.MediaFormat;

public final class TrackFormat {
    public String containerMimeType;
    public final String sampleMimeType, codecs, language;
    public final int bitrate, width, height, channelCount, sampleRate;
    public final float frameRate;

    public TrackFormat(MediaFormat f) {
        sampleMimeType = f.getString(MediaFormat.KEY_MIME);
        codecs = f.getString(MediaFormat.KEY_CODECS_STRING);
        language = f.getString(MediaFormat.KEY_LANGUAGE);
        bitrate = f.getInteger(MediaFormat.KEY_BIT_RATE, -1);
        width = f.getInteger(MediaFormat.KEY_WIDTH, -1);
        height = f.getInteger(MediaFormat.KEY_HEIGHT, -1);
        channelCount = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT, -1);
        sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE, -1);
        frameRate = f.getNumber(MediaFormat.KEY_FRAME_RATE, -1).floatValue();
    }
}
