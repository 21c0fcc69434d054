/*
 * On the app thread: the player's period queue, the periods playing, being read and current (the
 * one events belong to), and the last timeline.
 */
package unnamed;

public final class PeriodQueueTracker {
    public FrozenList queue;
    public PeriodId playing, reading, current;
    public PeriodInfo period;
    public PlaybackTimeline timeline;

    // The first queued period in the player's timeline, else the playing one.
    public static PeriodId resolveCurrent(PlayerControl player, FrozenList queue, PeriodId playing, PeriodInfo period) {
        PlaybackTimeline timeline = player.currentTimeline();
        for (int i = 0; timeline != null && i < queue.size(); i++) {
            if (timeline.getIndexOfPeriod(queue.get(i).periodUid) != -1) {
                return queue.get(i);
            }
        }
        return playing;
    }

    // A current period that left the timeline gives way to the playing one.
    public void refresh(PlaybackTimeline timeline) {
        this.timeline = timeline;
        if (timeline != null && current != null && timeline.getIndexOfPeriod(current.periodUid) == -1) {
            current = playing;
        }
    }
}
