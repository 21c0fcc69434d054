/* Video events on the app thread. SurfaceBridge implements it; these forward to its player's listeners. */
package unnamed;

import android.view.Surface;

public interface VideoEventListener {
    default void onVideoSizeChanged(FrameSize size) {
        for (PlayerListener l : ((SurfaceBridge) this).player.listeners) l.onVideoSizeChanged(new VideoSize(size.width, size.height));
    }

    default void onRenderedFirstFrame(Surface surface, long renderTimeMs) {
        for (PlayerListener l : ((SurfaceBridge) this).player.listeners) l.onRenderedFirstFrame();
    }
}
