/* The README's start command (no test pattern matches it): prints what MainActivity shows. */
package app.zallelix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    @Test
    public void start() {
        // setup() runs create, start and resume, so what prints is the screen shown after launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Under the lock screen no WebView is created, so the page URL prints only when one
        // exists.
        if (activity.webView != null) {
            System.out.println("page: " + shadowOf(activity.webView).getLastLoadedUrl());
        }
        print(activity.findViewById(android.R.id.content));
    }

    /**
     * Walks the tree depth first and prints each TextView's text in child order; buttons are
     * TextViews, so their labels print too.
     */
    private static void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
