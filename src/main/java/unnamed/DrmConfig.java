/*
 * An item's DRM: the scheme's UUID and its variant (Widevine: "L1", "L3-fallback" or "L3").
 */
package unnamed;

import java.util.UUID;

public final class DrmConfig {
    public final UUID scheme;
    public final String variant;

    public DrmConfig(UUID scheme, String variant) {
        this.scheme = scheme;
        this.variant = variant;
    }
}
