package alerts;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.ui.NotificationChannels;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The service's ongoing notification on the "SKAT" channel, which keeps it a foreground service:
 * the app's name, with the time of the last change; a tap opens the app.
 */
public class ServiceNotification {
    public static final int ID = 1;
    private static boolean shown;

    /**
     * Makes the service a foreground service. Its channel is made first, as the service may start
     * before the app's screens have made the channels.
     */
    public static void show(Service service) {
        NotificationChannels.createChannels(service, null);
        service.startForeground(ID, build(service));
        shown = true;
    }

    /**
     * Posts the notification again while it is shown.
     */
    public static void update(Context context) {
        if (shown) {
            NotificationManagerCompat.from(context).notify(ID, build(context));
        }
    }

    public static void remove(Context context) {
        shown = false;
        NotificationManagerCompat.from(context).cancel(ID);
    }

    private static Notification build(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "SKAT")
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
