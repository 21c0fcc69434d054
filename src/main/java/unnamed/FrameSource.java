/*
 * A MediaCodec decoder fed from its extractor's selected track. The codec's frame-rendered
 * notifications (API 23+) become message 0 on a handler, the time split into arg1 (high), arg2.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;

public final class FrameSource implements MediaCodec.OnFrameRenderedListener {
    public final MediaExtractor extractor;
    public final MediaCodec codec;
    public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    public Handler handler;
    /**
     * Set when the extractor runs out; it stops feed() until flush() clears it.
     */
    public boolean inputEnded;

    public FrameSource(MediaExtractor extractor, MediaFormat format, Surface surface) throws IOException {
        this.extractor = extractor;
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, surface, null, 0);
        codec.start();
    }

    // Queues samples while input buffers are free.
    public void feed() {
        int index;
        // dequeueInputBuffer(0) does not wait, so the loop ends as soon as no input buffer is
        // free.
        while (!inputEnded && (index = codec.dequeueInputBuffer(0)) >= 0) {
            int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
            // A negative size means the track is over; an empty buffer carrying the end-of-stream
            // flag is queued instead.
            inputEnded = size < 0;
            if (inputEnded) codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            else codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
            extractor.advance();
        }
    }

    public void flush() {
        codec.flush();
        // After a flush the decoder takes input again from the extractor's new position.
        inputEnded = false;
    }

    public void setFrameCallback(RenderCallback callback, Handler handler) {
        this.handler = handler;
        // Before API 23 no listener is registered; only the handler is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) codec.setOnFrameRenderedListener(this, handler);
    }

    @Override
    public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
        // The 64-bit time is split into two ints: 5_000_000_000 us gives arg1 1 and arg2
        // 705_032_704. Joining them needs arg2 masked as unsigned.
        handler.obtainMessage(0, (int) (presentationTimeUs >>> 32), (int) presentationTimeUs).sendToTarget();
    }
}
