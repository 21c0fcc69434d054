/* A position in ms on one side of a position discontinuity. */
package unnamed;

public final class PositionInfo {
    public final long positionMs;

    public PositionInfo(long positionMs) {
        this.positionMs = positionMs;
    }
}
