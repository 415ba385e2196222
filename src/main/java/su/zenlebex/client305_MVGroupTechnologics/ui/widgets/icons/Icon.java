package su.zenlebex.client305_MVGroupTechnologics.ui.widgets.icons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A glyph shown as text: the free-order list shows the order's extras and marks with it.
 */
public class Icon extends TextView {
    public Icon(Context context) {
        super(context);
    }

    public Icon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Density-independent pixels to pixels on this screen.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
