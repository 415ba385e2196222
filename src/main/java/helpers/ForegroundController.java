package helpers;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * The service's foreground state while the driver has the app's screen in front. Android lets a
 * location service enter the foreground only then, so start() starts the service in the
 * foreground again (its onStartCommand shows the ongoing notification), as after a disconnect
 * took it out.
 */
public class ForegroundController {
    public static void start(Context context) {
        Intent intent = new Intent().setClassName(context, "su.zenlebex.client305_MVGroupTechnologics.service.SkatService");
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * The service stays in the foreground when the screen goes, as it tracks the driver and waits
     * for orders in the background: nothing is stopped here. It leaves the foreground when it
     * disconnects.
     */
    public static void stop(Context context) {
    }
}
