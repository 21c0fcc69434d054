/* Hands a video renderer's events to its listener on the app thread. */
package unnamed;

import android.os.Handler;

public final class VideoEventDispatcher {
    public final Handler handler;
    public final VideoEventListener listener;

    public VideoEventDispatcher(Handler handler, VideoEventListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void sizeChanged(FrameSize size) {
        handler.post(new PostedTask(1, listener, size));
    }
}
