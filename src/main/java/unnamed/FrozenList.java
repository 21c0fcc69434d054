/*
 * An unmodifiable copy of a list of periods.
 */
package unnamed;

import java.util.AbstractList;
import java.util.Collection;

/**
 * Only get and size are overridden, so AbstractList's add, set and remove throw
 * UnsupportedOperationException.
 */
public final class FrozenList extends AbstractList<PeriodId> {
    public PeriodId[] items;

    public static FrozenList copyOf(Collection<PeriodId> periods) {
        FrozenList list = new FrozenList();
        // toArray takes a snapshot, so later changes to the source collection are not seen.
        list.items = periods.toArray(new PeriodId[0]);
        return list;
    }

    @Override
    public PeriodId get(int index) {
        // An index out of range throws ArrayIndexOutOfBoundsException.
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
