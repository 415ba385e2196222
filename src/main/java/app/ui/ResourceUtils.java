package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The app's theme, and the colours and sizes its attributes give.
 */
public class ResourceUtils {
    /**
     * The theme the app's screens are to run with: the style the "theme" setting chooses.
     */
    public static Resources.Theme getCurrentTheme() {
        Resources.Theme theme = App.getAppContext().getResources().newTheme();
        theme.applyStyle(getThemeResource(App.getAppContext()), true);
        return theme;
    }

    /**
     * The style a theme was built from, as its themeId attribute names it; 0 for a theme without one.
     */
    public static int getThemeId(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(R.attr.themeId, value, false) ? value.data : 0;
    }

    public static int getThemeId(Context context) {
        return getThemeId(context.getTheme());
    }

    /**
     * The style the app's screens take: the light one when the "theme" setting is "light".
     */
    public static int getThemeResource(Context context) {
        return "light".equals(App.getPreferences(context).getString("theme", "dark")) ? R.style.SkatTheme_Light : R.style.SkatTheme_Default;
    }

    public static int getThemeColor(Context context, int attr) {
        return resolveThemeColor(context, attr, true);
    }

    public static int getAttrColor(Context context, int attr) {
        return resolveThemeColor(context, attr, true);
    }

    /**
     * The colour a theme attribute holds, or the one of the colour resource it refers to.
     */
    public static int resolveThemeColor(Context context, int attr, boolean resolveRefs) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, resolveRefs);
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId);
    }

    /**
     * A theme dimension in pixels.
     */
    public static int getThemeDimension(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    /**
     * A theme dimension as written (16 for 16sp, the unit TextView.setTextSize takes), or in pixels.
     */
    public static float getAttrSize(Context context, int attr, boolean asWritten) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return asWritten ? TypedValue.complexToFloat(value.data)
                : TypedValue.complexToDimension(value.data, context.getResources().getDisplayMetrics());
    }
}
