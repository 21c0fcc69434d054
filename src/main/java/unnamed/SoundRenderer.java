/* Decodes the audio track to 16-bit PCM for an AudioTrack, which plays while the clock runs. */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;

/**
 * Driven by repeated step calls, which feed input, drain decoded PCM into the track and then match
 * the track's play state to started.
 */
public final class SoundRenderer {
    public final MediaPlayerCore core;
    public final MediaExtractor extractor;
    public final MediaFormat format;
    public FrameSource codec;
    public AudioTrack track;
    // PCM not yet written: pcmOffset to pcmEnd.
    public byte[] pcm = new byte[0];
    public int pcmOffset;
    public int pcmEnd;
    // The decoder gave its last buffer.
    public boolean endOfStream;

    public SoundRenderer(MediaPlayerCore core, MediaExtractor extractor, MediaFormat format) {
        this.core = core;
        this.extractor = extractor;
        this.format = format;
    }

    /**
     * Leftover PCM is written before any new output buffer is dequeued, so a buffer is only
     * replaced once it is fully written.
     */
    public void step(boolean started) throws IOException {
        if (codec == null) codec = new FrameSource(extractor, format, null);
        codec.feed();
        MediaCodec decoder = codec.codec;
        while (true) {
            int length = pcmEnd - pcmOffset;
            if (length > 0) {
                // Before API 23 writes block: they wait for the clock.
                int written = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? track.write(pcm, pcmOffset, length, AudioTrack.WRITE_NON_BLOCKING)
                        : started ? track.write(pcm, pcmOffset, length) : 0;
                // Zero (track full, or not started before API 23) or a negative error ends this
                // step; the unwritten rest stays in pcm for the next call.
                if (written <= 0) break;
                pcmOffset += written;
                continue;
            }
            if (endOfStream) break;
            // Timeout 0 returns at once, with a negative index when no output is ready.
            int index = decoder.dequeueOutputBuffer(codec.info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format carries the PCM rate and channel count the track must be built
                // with.
                createTrack(decoder.getOutputFormat());
                continue;
            }
            if (index < 0) break;
            pcmOffset = 0;
            pcmEnd = codec.info.size;
            // The array only grows and is reused: a 4096-byte buffer followed by a 2048-byte one
            // keeps the 4096 array.
            if (pcm.length < pcmEnd) pcm = new byte[pcmEnd];
            decoder.getOutputBuffer(index).get(pcm, 0, pcmEnd);
            decoder.releaseOutputBuffer(index, false);
            endOfStream = (codec.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
        // Nothing to do when the state already matches: started while playing, or stopped while
        // not playing.
        if (track == null || started == (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) return;
        if (started) track.play();
        else track.pause();
    }

    public void createTrack(MediaFormat f) {
        releaseTrack();
        int rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Any count other than 1 gets the stereo mask.
        int mask = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The buffer is four times the platform minimum for this rate and mask.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, mask, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT) * 4, AudioTrack.MODE_STREAM);
        // The session id goes to the app handler as PostedTask kind 2, which calls core.bridge's
        // onAudioSessionIdChanged.
        core.appHandler.post(new PostedTask(2, core.bridge, track.getAudioSessionId()));
    }

    public void seek(long positionUs) {
        // Restarts from the sync sample at or before the position so the decoder gets a decodable
        // frame.
        extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        if (codec != null) codec.flush();
        if (track != null) {
            // Pause before flush drops the PCM queued in the track; the next step plays it again
            // if started.
            track.pause();
            track.flush();
        }
        // Unwritten PCM from before the seek is discarded and end of stream cleared so decoding
        // goes on.
        pcmOffset = pcmEnd = 0;
        endOfStream = false;
    }

    public void release() {
        if (codec != null) codec.codec.release();
        extractor.release();
        releaseTrack();
    }

    public void releaseTrack() {
        if (track == null) return;
        // The core counts releases in flight; it is also the listener told on its handler when
        // each one completes.
        core.tracksReleasing++;
        AudioTrackReleaser.release(track, core.handler, core);
        // Cleared at once so later steps and createTrack never touch a track being released.
        track = null;
    }
}
