/* Small helpers of the media engine. */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class Util {
    // On the calling thread's looper.
    public static Handler createHandler(Handler.Callback callback) {
        return new Handler(Looper.myLooper(), callback);
    }

    public static long toMicros(long ms) {
        return ms * 1000;
    }
}
