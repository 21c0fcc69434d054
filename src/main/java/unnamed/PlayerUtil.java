/*
 * Microseconds to milliseconds, and the index (0, 1, 2) of a Widevine level.
 */
package unnamed;

import java.util.Arrays;
import java.util.UUID;

public final class PlayerUtil {
    public static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    public static long toMillis(long us) {
        return us / 1000;
    }

    // -1 for other schemes or levels.
    public static int schemeIndex(UUID scheme, String variant) {
        return WIDEVINE.equals(scheme) ? Arrays.asList("L1", "L3-fallback", "L3").indexOf(variant) : -1;
    }
}
