package alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import notifications.OrderNotifications;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;

/**
 * An order offered while no screen took it: a notification (tag OrderNotifications.TAG and the
 * order's id) that opens the app, and an alarm at the answer's deadline that sends the service
 * "order.dismiss" for the order, as swiping the notification away does: the offer is declined.
 */
public class PendingOrderAlarm {
    public static void schedule(Context context, Order order, long timeoutTimestamp, int mode) {
        PendingIntent dismiss = dismissIntent(context, order.getId());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "INCOMING_ORDERS")
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(context.getString(R.string.order_offered))
                .setContentText(order.getSpeechText(context))
                .setDeleteIntent(dismiss);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManagerCompat.from(context).notify(OrderNotifications.TAG, order.getId(), builder.build());
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, timeoutTimestamp, dismiss);
    }

    /**
     * The order is answered: no alarm, no notification.
     */
    public static void cancel(Context context, Integer orderId) {
        alarmManager(context).cancel(dismissIntent(context, orderId));
        OrderNotifications.cancel(context, orderId);
    }

    private static PendingIntent dismissIntent(Context context, Integer orderId) {
        Intent intent = new Intent("order.dismiss")
                .setClass(context, SkatService.class)
                .putExtra("order.order_id", orderId.intValue());
        return PendingIntent.getService(context, orderId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
