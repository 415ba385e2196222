package notifications;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * The status-bar notifications of offered orders: each is posted with the tag TAG and the order's
 * id.
 */
public class OrderNotifications {
    public static final String TAG = "order";

    public static void cancel(Context context, Integer orderId) {
        NotificationManagerCompat.from(context).cancel(TAG, orderId);
    }
}
