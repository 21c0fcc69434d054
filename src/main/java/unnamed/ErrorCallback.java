/*
 * Hands an event (name and payload) from any thread to the activity's page, as BackgroundTask kind 1
 * on the UI thread.
 */
package unnamed;

import app.zallelix.MainActivity;

public final class ErrorCallback {
    public final MainActivity activity;

    public ErrorCallback(MainActivity activity) {
        this.activity = activity;
    }

    public final void onEvent(String name, String payload) {
        activity.runOnUiThread(new BackgroundTask(activity, name, payload, 1));
    }
}
