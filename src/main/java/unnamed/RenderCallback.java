/*
 * Receives frame-rendered notifications from a FrameSource on its own handler and applies them to
 * a FrameRenderer. For each frame it updates output for the timestamp, reports size changes,
 * counts rendered frames and marks the render state. A first-frame event is posted once. Each
 * message carries a 64-bit timestamp split across arg1 and arg2.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

public final class RenderCallback implements Handler.Callback {
    public final FrameRenderer renderer;
    public final Handler handler;

    public RenderCallback(FrameRenderer renderer, FrameSource source) {
        this.renderer = renderer;
        this.handler = Util.createHandler(this);
        source.setFrameCallback(this, this.handler);
    }

    public final void onFrameRendered(long presentationTime) {
        // Callbacks are ignored when the renderer has since switched to another callback or has no
        // codec.
        if (this == renderer.frameCallback) {
            if (renderer.codec != null) {
                // Long.MAX_VALUE marks the end of the stream instead of a real frame time.
                if (presentationTime == Long.MAX_VALUE) {
                    renderer.endOfStream = true;
                    return;
                }
                try {
                    renderer.updateOutputForTime(presentationTime);
                    FrameSize size = renderer.decodedSize;
                    boolean unset = size.equals(FrameSize.UNSET);
                    VideoEventDispatcher dispatcher = renderer.eventDispatcher;
                    // A size is reported only when it is set and differs from the last reported
                    // one, so repeated frames of equal size send nothing.
                    if (!unset && !size.equals(renderer.reportedSize)) {
                        renderer.reportedSize = size;
                        dispatcher.sizeChanged(size);
                    }
                    renderer.counters.renderedFrames++;
                    RenderState state = renderer.renderState;
                    // firstFrame is true only when the stage was not already 3; setting it to 3
                    // keeps the first-frame post to one until the stage is changed elsewhere.
                    boolean firstFrame = state.stage != 3;
                    state.stage = 3;
                    state.clock.getClass();
                    state.lastRenderTime = Util.toMicros(SystemClock.elapsedRealtime());
                    if (firstFrame) {
                        Surface surface = renderer.outputSurface;
                        if (surface != null) {
                            Handler dispatchHandler = dispatcher.handler;
                            if (dispatchHandler != null) {
                                long renderTimeMs = SystemClock.elapsedRealtime();
                                dispatchHandler.post(new FirstFrameTask(dispatcher, surface, renderTimeMs));
                            }
                            renderer.renderedFirstFrame = true;
                        }
                    }
                    renderer.onProcessedOutput(presentationTime);
                } catch (RendererException e) {
                    // The error is stored on the renderer instead of being thrown on the handler's
                    // thread.
                    renderer.pendingError = e;
                }
            }
        }
    }

    public final boolean handleMessage(Message message) {
        // Other message codes return false so other handlers can process them.
        if (message.what != 0) {
            return false;
        }
        // arg1 and arg2 carry the high and low 32 bits of the timestamp.
        onFrameRendered(((((long) message.arg1) & 0xFFFFFFFFL) << 32) | (((long) message.arg2) & 0xFFFFFFFFL));
        return true;
    }
}
