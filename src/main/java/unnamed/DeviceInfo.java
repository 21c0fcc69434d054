/* A PlayerListener argument this player never fills. */
package unnamed;

public final class DeviceInfo {
}
