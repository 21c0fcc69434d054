/*
 * One media URL to play, with its DRM configuration (null for clear media).
 */
package unnamed;

public final class PlaylistItem implements TrackedItem {
    public final String uri;
    public final DrmConfig drmConfig;

    public PlaylistItem(String uri) {
        this(uri, null);
    }

    public PlaylistItem(String uri, DrmConfig drmConfig) {
        this.uri = uri;
        this.drmConfig = drmConfig;
    }
}
