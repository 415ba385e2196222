package alerts;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The service's messages to the driver (kinds 100, 101, 102), kept in the app's own notification
 * list (InAppNotificationList).
 */
public class NotificationFactory {
    /**
     * One id for each group and kind, so a new message of a kind takes the place of the last one:
     * group "1002" and kind 100 give 1002100.
     */
    public static int makeId(String group, int kind) {
        return Integer.parseInt(group) * 1000 + kind;
    }

    public static Notification create(Context context, int id, String text) {
        return new NotificationCompat.Builder(context, "ALERT")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .build();
    }
}
