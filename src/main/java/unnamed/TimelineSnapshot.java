/*
 * The played item's timeline: one window, one period whose uid is the item. An unknown length
 * (-9223372036854775807) makes the window live.
 */
package unnamed;

public final class TimelineSnapshot extends PlaybackTimeline {
    public final PositionedItem period;

    public TimelineSnapshot(PlaylistItem item, long durationUs) {
        period = new PositionedItem(item, 0, durationUs);
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        return uid == period.item ? 0 : -1;
    }

    @Override
    public void getPeriod(int index, TimelinePeriod p, boolean setIds) {
        p.windowIndex = 0;
    }

    @Override
    public void getWindow(int index, TimelineWindow window) {
        window.mediaItem = (PlaylistItem) period.item;
        window.durationUs = period.length;
        window.isDynamic = period.length == -9223372036854775807L;
    }
}
