/*
 * Sizes and buttons of the page dialog.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

public final class UiUtils {
    public static int dp(Context c, float dp) {
        // Scales by the display density and rounds: 10 dp at density 2.75 is 27.5, which becomes
        // 28 px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static TextView iconButton(Context c, String symbol) {
        TextView b = new TextView(c);
        b.setText(symbol);
        // -1 is opaque white.
        b.setTextColor(-1);
        // 2 is TypedValue.COMPLEX_UNIT_SP, so the 20 follows the user's font scale.
        b.setTextSize(2, 20.0f);
        int pad = dp(c, 10.0f);
        b.setPadding(pad, 0, pad, 0);
        // Lets D-pad focus reach the button, which selects the focused fill below.
        b.setFocusable(true);
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(0xFF6A5ACD));
        // An empty state set matches every state, so it must come after the focused entry or it
        // would always win.
        bg.addState(new int[0], new ColorDrawable(0xFF1C1836));
        b.setBackground(bg);
        return b;
    }
}
