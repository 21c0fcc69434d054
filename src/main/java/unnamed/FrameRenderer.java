/*
 * Decodes the video track to the surface on the playback thread, each frame when the clock reaches
 * it (while the clock stands, only the first one after enable, seek or surface change). Frames the
 * device reports shown (RenderCallback) bring the size and first-frame events.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

public final class FrameRenderer {
    public final MediaPlayerCore core;
    public final MediaExtractor extractor;
    public final MediaFormat format;
    public final RenderState renderState;
    public final VideoEventDispatcher eventDispatcher;
    public final FrameCounters counters = new FrameCounters();
    public Surface outputSurface;
    public FrameSource codec;
    /**
     * Built together with codec in step(), and again whenever setSurface drops the codec.
     */
    public RenderCallback frameCallback;
    /**
     * Index of a dequeued output buffer that is held until its time comes; -1 means none is held.
     */
    public int outputIndex = -1;
    // An output format waits until the frame at pendingFormatUs is shown.
    public MediaFormat pendingFormat;
    public long pendingFormatUs;
    public FrameSize decodedSize = FrameSize.UNSET, reportedSize;
    /**
     * Set from outside step(); the next step() rethrows it on the playback thread.
     */
    public RendererException pendingError;
    /**
     * Both flags are cleared by seek(); endOfStream is set once the EOS buffer is released.
     */
    public boolean endOfStream, renderedFirstFrame;

    public FrameRenderer(MediaPlayerCore core, MediaExtractor extractor, MediaFormat format) {
        this.core = core;
        this.extractor = extractor;
        this.format = format;
        outputSurface = core.surface;
        renderState = new RenderState(core.clock);
        eventDispatcher = new VideoEventDispatcher(core.appHandler, core.bridge);
    }

    public void step(long positionUs, boolean started) throws Exception {
        if (pendingError != null) throw pendingError;
        // The codec is created lazily, configured with whatever outputSurface is current at that
        // moment.
        if (codec == null) {
            codec = new FrameSource(extractor, format, outputSurface);
            frameCallback = new RenderCallback(this, codec);
        }
        codec.feed();
        MediaCodec decoder = codec.codec;
        MediaCodec.BufferInfo info = codec.info;
        // Drains output until a buffer is too early, none is ready, or the stream has ended.
        while (!endOfStream) {
            if (outputIndex < 0) {
                outputIndex = decoder.dequeueOutputBuffer(info, 0);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    pendingFormat = decoder.getOutputFormat();
                    // MAX_VALUE is used as a marker: the next dequeued buffer's time becomes the
                    // switch time.
                    pendingFormatUs = Long.MAX_VALUE;
                    continue;
                }
                // Other negative codes, such as try-again-later, end this step; the next WORK
                // tries again.
                if (outputIndex < 0) return;
                // A new output format applies from the next buffer on.
                if (pendingFormatUs == Long.MAX_VALUE) pendingFormatUs = info.presentationTimeUs;
            }
            // A frame at 1_020_000 us with the position at 1_000_000 us is 20_000 us early.
            long earlyUs = info.presentationTimeUs - positionUs;
            boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // While the clock runs, a frame more than 10 ms early is held in outputIndex for a
            // later step (20_000 > 10_000 holds). While the clock stands, only stage 0 lets one
            // frame through. The EOS buffer is never held.
            if (!eos && (started ? earlyUs > 10_000 : renderState.stage != 0)) return;
            // Only a running clock drops frames: at position 1_100_000 a frame at 1_000_000 is
            // -100_000 us late, past -50_000, so it is dropped.
            boolean drop = started && earlyUs < -50_000;
            // Shows the buffer only if it is neither EOS nor dropped and a surface exists;
            // otherwise the buffer is just returned to the codec.
            decoder.releaseOutputBuffer(outputIndex, !eos && !drop && outputSurface != null);
            outputIndex = -1;
            endOfStream = eos;
            if (drop) {
                core.analytics.onDroppedFrames(1);
            } else if (!eos) {
                // Stage 1 marks the first frame since enable, seek or a surface change, so a
                // standing clock holds every later one.
                if (renderState.stage == 0) renderState.stage = 1;
                // Before API 23 the codec reports no shown frames.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && outputSurface != null) frameCallback.onFrameRendered(info.presentationTimeUs);
            }
        }
    }

    public void updateOutputForTime(long presentationTimeUs) throws RendererException {
        MediaFormat f = pendingFormat;
        // Keeps decodedSize until a frame reaches the switch time: with pendingFormatUs 2_000_000,
        // a frame at 1_960_000 changes nothing.
        if (f == null || presentationTimeUs < pendingFormatUs) return;
        try {
            // getInteger throws if the key is missing; that failure is rethrown as a
            // RendererException.
            decodedSize = new FrameSize(f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT));
        } catch (RuntimeException e) {
            throw new RendererException(e);
        }
    }

    public void onProcessedOutput(long presentationTimeUs) {
        // While pendingFormatUs is still MAX_VALUE, nothing clears the format.
        if (presentationTimeUs >= pendingFormatUs) pendingFormat = null;
    }

    public void seek(long positionUs) {
        // Decoding restarts at the sync sample at or before the target, so it begins on a key
        // frame.
        extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // Flushing drops queued input and output and lets feed() read again.
        if (codec != null) codec.flush();
        outputIndex = -1;
        endOfStream = renderedFirstFrame = false;
        // Stage 0 lets one frame show even while the clock stands.
        renderState.stage = 0;
    }

    // A new surface gets a new codec, from the current position.
    public void setSurface(Surface surface) {
        outputSurface = surface;
        // The old codec was configured for the old surface, so it is released and the next step()
        // builds a new one.
        if (codec != null) codec.codec.release();
        codec = null;
        // Re-seeks to the clock's position so the new codec starts on a key frame.
        seek(renderState.clock.positionUs());
    }

    public void release() {
        // After this the renderer is unusable; MediaPlayerCore drops its reference in reset().
        if (codec != null) codec.codec.release();
        extractor.release();
    }
}
