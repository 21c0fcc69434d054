/* Counts of a video renderer's frames. */
package unnamed;

public final class FrameCounters {
    public int renderedFrames;
}
