/*
 * An item whose position and length a PositionedItem can hold.
 */
package unnamed;

public interface TrackedItem {
}
