package overlay;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Drawing over other apps (SYSTEM_ALERT_WINDOW). With it the service brings the app to the front
 * for an offered order, and the overlay is enabled: operator messages then go to the app's own
 * notification list.
 */
public class OverlayHelper {
    private boolean enabled;
    private boolean visible;

    public OverlayHelper(Context context) {
        enabled = getOverlayError(context) == null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public static boolean shouldBringToFront(Context context) {
        return getOverlayError(context) == null;
    }

    /**
     * @return why the app may not draw over other apps, or null when it may
     */
    public static String getOverlayError(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            return "The permission to draw over other apps is not granted";
        }
        return null;
    }
}
