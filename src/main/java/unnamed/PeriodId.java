/*
 * A period in the player's queue: its uid in the timeline, and whether it is an ad.
 */
package unnamed;

public final class PeriodId {
    public final Object periodUid;
    public boolean ad;

    public PeriodId(Object periodUid) {
        this.periodUid = periodUid;
    }

    public boolean isAd() {
        return ad;
    }
}
