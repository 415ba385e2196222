package app.ui;

import android.graphics.Color;

/**
 * Shades a text colour so that it stands out more on the theme's background.
 */
public class ColorUtils {
    /**
     * Moves the colour toward white by the fraction given (0.2: a fifth of the way).
     */
    public static int shadeForDarkTheme(int color, double fraction) {
        return androidx.core.graphics.ColorUtils.blendARGB(color, Color.WHITE, (float) fraction);
    }

    /**
     * Moves the colour toward black by the fraction given.
     */
    public static int shadeForLightTheme(int color, double fraction) {
        return androidx.core.graphics.ColorUtils.blendARGB(color, Color.BLACK, (float) fraction);
    }
}
