/*
 * Checks under Robolectric that MainActivity comes up on its lock screen rather than a page. The
 * content's first child is a LinearLayout whose children 0 to 2 must be an image with a drawable,
 * the tampered title and the tampered body. The activity must also be marked expired, with no
 * WebView or video player created.
 */
package app.zallelix;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.ViewGroup;

import app.zallelix.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    @Test
    public void unsignedPackageShowsLockScreenAndLoadsNoPage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // android.R.id.content is the frame holding the activity's own layout, so its child 0 is
        // the lock layout.
        LinearLayout root = (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((ImageView) root.getChildAt(0)).getDrawable());
        assertEquals(a.getString(R.string.lock_tampered_title), ((TextView) root.getChildAt(1)).getText().toString());
        assertEquals(a.getString(R.string.lock_tampered_body), ((TextView) root.getChildAt(2)).getText().toString());
        assertTrue(a.expired);
        assertNull(a.webView);
        assertNull(a.videoPlayer);
    }
}
