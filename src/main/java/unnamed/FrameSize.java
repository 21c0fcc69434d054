/* A decoded video frame's size; equal when width and height are. */
package unnamed;

public final class FrameSize {
    public static final FrameSize UNSET = new FrameSize(-1, -1);
    public final int width, height;

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FrameSize && ((FrameSize) o).width == width && ((FrameSize) o).height == height;
    }
}
