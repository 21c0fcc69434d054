/* The media position in microseconds; it moves with elapsedRealtime while started. Thread-safe. */
package unnamed;

import android.os.SystemClock;

public final class PlaybackClock {
    public long baseUs, startedAtMs;
    public boolean started;

    public synchronized long positionUs() {
        // With baseUs 2_000_000 and a start 1_500 ms ago, the position is 3_500_000 us.
        return started ? baseUs + Util.toMicros(SystemClock.elapsedRealtime() - startedAtMs) : baseUs;
    }

    public synchronized void start() {
        // Starting an already running clock keeps startedAtMs, so the position does not jump.
        if (!started) startedAtMs = SystemClock.elapsedRealtime();
        started = true;
    }

    public synchronized void stop() {
        // Folds the elapsed time into baseUs before clearing started, which freezes the position.
        baseUs = positionUs();
        started = false;
    }

    public synchronized void reset(long positionUs) {
        baseUs = positionUs;
        // startedAtMs is reset too, so a running clock counts on from the new base.
        startedAtMs = SystemClock.elapsedRealtime();
    }
}
