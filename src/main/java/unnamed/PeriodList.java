/*
 * The player's period queue, playing period first; a new list per change.
 */
package unnamed;

import java.util.ArrayList;

public final class PeriodList extends ArrayList<PeriodId> implements QueueSource {
    @Override
    public PeriodList periods() {
        return this;
    }
}
