/*
 * Links TextureView and SurfaceHolder lifecycle callbacks to a MediaPlayerCore by setting or
 * clearing its output surface and reporting the surface size. A destroyed surface is always
 * reported as 0 by 0. For a texture, a new Surface is created and recorded in ownedSurface. A
 * holder's surface is used only when usesHolderSurface is set.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

public final class SurfaceBridge implements VideoEventListener, AudioEventListener, SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
    public final MediaPlayerCore player;

    public SurfaceBridge(MediaPlayerCore player) {
        this.player = player;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // getClass() acts as a null check, so a missing player throws before any Surface is
        // created.
        player.getClass();
        Surface surface = new Surface(surfaceTexture);
        player.setOutputSurface(surface);
        player.ownedSurface = surface;
        player.onSurfaceSizeChanged(width, height);
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        player.setOutputSurface(null);
        player.onSurfaceSizeChanged(0, 0);
        // Returning true tells the TextureView that it may release the SurfaceTexture itself once
        // this returns.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        player.onSurfaceSizeChanged(width, height);
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        player.onSurfaceSizeChanged(width, height);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (player.usesHolderSurface) {
            player.setOutputSurface(surfaceHolder.getSurface());
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (player.usesHolderSurface) {
            player.setOutputSurface(null);
        }
        // A zero size is reported even when the holder's surface was never used as output.
        player.onSurfaceSizeChanged(0, 0);
    }
}
