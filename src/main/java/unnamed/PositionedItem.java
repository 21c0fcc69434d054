/*
 * Holds a tracked item together with a position and a length, both set once at construction and
 * never changed.
 */
package unnamed;

public final class PositionedItem {
    public final TrackedItem item;
    public final long position;
    public final long length;

    public PositionedItem(TrackedItem item, long position, long length) {
        this.item = item;
        this.position = position;
        this.length = length;
    }
}
