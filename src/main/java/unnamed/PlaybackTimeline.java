/*
 * What the player can play: windows made of periods.
 */
package unnamed;

public abstract class PlaybackTimeline {
    public abstract int getIndexOfPeriod(Object uid);

    public abstract void getPeriod(int index, TimelinePeriod period, boolean setIds);

    public abstract void getWindow(int index, TimelineWindow window);
}
