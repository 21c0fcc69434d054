/* One call of the page's video interface on the app thread, by kind: 0 play, 1 release, 2 play/pause, 3 seek, 4 stop. */
package unnamed;

public final class PlayerTask implements Runnable {
    public final VideoPlayer player;
    public final int kind;
    public final Object arg;

    public PlayerTask(VideoPlayer player, int kind) {
        this(player, kind, null);
    }

    public PlayerTask(VideoPlayer player, int kind, Object arg) {
        this.player = player;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        MediaPlayerCore core = player.core;
        if (kind == 0) {
            core.prepare((String) arg);
            core.setPlayWhenReady(true);
        } else if (kind == 1) {
            core.release();
        } else if (kind == 2) {
            core.setPlayWhenReady((Boolean) arg);
        } else if (kind == 3) {
            core.seekTo((Long) arg);
        } else {
            core.stop();
        }
    }
}
