/* The decoded video's size in pixels, as PlayerListener hears it. */
package unnamed;

public final class VideoSize {
    public final int width, height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
