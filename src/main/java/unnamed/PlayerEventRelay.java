/*
 * Posts changes of the player's period queue to the app thread (BackgroundTask kind 3).
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class PlayerEventRelay {
    public final PlaybackAnalytics tracker;

    public PlayerEventRelay(PlaybackAnalytics tracker) {
        this.tracker = tracker;
    }

    public void onQueueChanged(PeriodList periods, PeriodId reading) {
        new Handler(Looper.getMainLooper()).post(new BackgroundTask(this, periods, reading, 3));
    }
}
