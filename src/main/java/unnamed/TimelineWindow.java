/*
 * A window of a timeline, filled by PlaybackTimeline.getWindow.
 */
package unnamed;

public final class TimelineWindow {
    public PlaylistItem mediaItem;
    public long durationUs;
    public boolean isPlaceholder;
    public boolean isDynamic;

    public boolean isLive() {
        return isDynamic;
    }
}
