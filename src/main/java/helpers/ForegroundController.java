package helpers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import alerts.ServiceNotification;

import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;

/**
 * The service's foreground state while the driver has the app's screen in front. Android lets a
 * location service enter the foreground only then, so start() starts the service in the
 * foreground again (its onStartCommand shows the ongoing notification), as after a disconnect
 * took it out.
 */
public class ForegroundController {
    public static void start(Context context) {
        Intent intent = new Intent(context, SkatService.class);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * The mirror of start: the service leaves the foreground and its ongoing notification goes
     * (on shutdown, and when the app's screen goes).
     */
    public static void stop(Context context) {
        if (context instanceof Service) {
            ((Service) context).stopForeground(true);
        }
        ServiceNotification.remove(context);
    }
}
