/* Delivers a renderer event to its listener, by kind: 1 video size, 2 audio session id, 3 track released. */
package unnamed;

public final class PostedTask implements Runnable {
    public final int kind;
    public final Object target, arg;

    public PostedTask(int kind, Object target) {
        this(kind, target, null);
    }

    public PostedTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind == 1) {
            ((VideoEventListener) target).onVideoSizeChanged((FrameSize) arg);
        } else if (kind == 2) {
            ((AudioEventListener) target).onAudioSessionIdChanged((Integer) arg);
        } else {
            ((ReleaseListener) target).onAudioTrackReleased();
        }
    }
}
