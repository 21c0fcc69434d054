/*
 * A period of a timeline, filled by PlaybackTimeline.getPeriod.
 */
package unnamed;

public final class TimelinePeriod {
    public int windowIndex;
}
