/*
 * The activity's periodic work, chosen by kind: 0 checks expiry, 1 syncs the trusted time.
 */
package unnamed;

import app.zallelix.MainActivity;

public final class DelayedTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public DelayedTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) MainActivity.checkExpiry(activity);
        else activity.expiryTimer.sync();
    }
}
