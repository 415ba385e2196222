/*
 * Sets and clears one wake-up alarm that starts SkatService. Both schedule and cancel build an
 * equal PendingIntent, which is how cancel finds the alarm that schedule set.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;

/**
 * While the service waits to reconnect, an alarm wakes the device a minute later and starts the
 * service, should the system have stopped it meanwhile.
 */
public class AlarmHelper {
    /**
     * One minute; the L suffix makes the product a long.
     */
    private static final long DELAY_MS = 60 * 1000L;

    public static void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime counts from boot and ignores wall-clock changes. Setting an alarm with
        // an equal PendingIntent replaces the earlier one.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + DELAY_MS, startService(context));
    }

    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only an equal intent and request code match, so startService must give both calls the
        // same one.
        alarmManager.cancel(startService(context));
    }

    private static PendingIntent startService(Context context) {
        Intent intent = new Intent(context, SkatService.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // From Android O a background app may not start a plain service, so the alarm starts it as
        // a foreground service, which must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, intent, flags);
        }
        return PendingIntent.getService(context, 0, intent, flags);
    }
}
