/*
 * Time that setting the device clock back cannot move back: the latest trusted time (from the time
 * server) is kept in the app's preferences with the elapsedRealtime it came at, and currentTime never
 * reads less than it plus what elapsed since. Also the app's shared background executor.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TimeUtils {
    public static ExecutorService executor;

    public static synchronized ExecutorService backgroundExecutor() {
        if (executor == null) executor = Executors.newCachedThreadPool();
        return executor;
    }

    public static long currentTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("time", 0);
        long now = SystemClock.elapsedRealtime();
        long since = now - prefs.getLong("elapsed", 0);
        // elapsedRealtime restarts at boot; then at least the time since boot has passed.
        if (since < 0) since = now;
        return Math.max(System.currentTimeMillis(), prefs.getLong("trusted", 0) + since);
    }

    public static void record(Context context, long trustedTime) {
        context.getSharedPreferences("time", 0).edit().putLong("trusted", trustedTime)
                .putLong("elapsed", SystemClock.elapsedRealtime()).apply();
    }
}
