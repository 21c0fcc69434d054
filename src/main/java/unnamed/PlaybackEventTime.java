/*
 * Where a playback event happened: the timeline and the period in it.
 */
package unnamed;

public final class PlaybackEventTime {
    public final PlaybackTimeline timeline;
    public final PeriodId periodId;

    public PlaybackEventTime(PlaybackTimeline timeline, PeriodId periodId) {
        this.timeline = timeline;
        this.periodId = periodId;
    }
}
