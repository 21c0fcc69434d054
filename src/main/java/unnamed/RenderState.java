/*
 * A video renderer's first frame since enable, seek or surface change (stage 0 not sent, 1 sent,
 * 3 shown) and when a frame was last shown (elapsedRealtime in microseconds).
 */
package unnamed;

public final class RenderState {
    public final PlaybackClock clock;
    public int stage;
    public long lastRenderTime;

    public RenderState(PlaybackClock clock) {
        this.clock = clock;
    }
}
