/*
 * The page's "YafaAndroid" interface; calls come on a WebView thread, UI work is posted.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import app.zallelix.MainActivity;

import java.io.File;

/**
 * Finishes the activity through run(), which exit() posts to the UI thread, so a call from the
 * page never runs finish() on the WebView thread.
 */
public final class AndroidBridge implements Runnable {
    public final MainActivity activity;

    public AndroidBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openPage(String url, String title) {
        // Hands this bridge, the URL and the title to BackgroundTask kind 2, which then runs on
        // the UI thread.
        activity.runOnUiThread(new BackgroundTask(this, url, title, 2));
    }

    @JavascriptInterface
    public void installUpdate(String url, String sha256) {
        // Runs on a new thread with the activity's updateInstaller, so the page's call returns
        // before any download or check finishes.
        new Thread(new BackgroundTask(activity.updateInstaller, url, sha256, 4)).start();
    }

    @JavascriptInterface
    public long cacheSize() {
        // The total comes from MainActivity.getFolderSize over the whole cache directory.
        return MainActivity.getFolderSize(activity.getCacheDir());
    }

    @JavascriptInterface
    public void clearCache() {
        // Deletes each entry inside the cache directory; the directory itself stays.
        for (File f : activity.getCacheDir().listFiles()) MainActivity.deleteRecursively(f);
    }

    @JavascriptInterface
    public void exit() {
        activity.runOnUiThread(this);
    }

    @Override
    public void run() {
        activity.finish();
    }
}
