/*
 * Asks the time server for its Date header over HTTPS and records it as trusted time. Failures go
 * to the callback as "error" events; stop() disconnects a request in flight and ends all syncs.
 */
package unnamed;

import app.zallelix.MainActivity;
import app.zallelix.beta.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class RemoteServer {
    public final MainActivity activity;
    public final ErrorCallback callback;
    // Read from resources at the first sync: this is built before the activity has a context.
    public String url;
    public HttpURLConnection connection;
    public boolean stopped;

    public RemoteServer(MainActivity activity, ErrorCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public final void sync() {
        HttpURLConnection c;
        try {
            synchronized (this) {
                if (stopped) return;
                if (url == null) url = activity.getString(R.string.time_server_url);
                if (!url.startsWith("https://")) throw new IOException("not https");
                c = connection = (HttpURLConnection) new URL(url).openConnection();
            }
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestMethod("HEAD");
            long date;
            try {
                c.getResponseCode();
                date = c.getHeaderFieldDate("Date", 0);
            } finally {
                c.disconnect();
            }
            if (date == 0) throw new IOException("no Date");
            TimeUtils.record(activity, date);
        } catch (Exception e) {
            if (!stopped) callback.onEvent("error", String.valueOf(e.getMessage()));
        }
    }

    public final synchronized void stop() {
        stopped = true;
        if (connection != null) connection.disconnect();
    }
}
