/*
 * Finds each installed widget provider from this app's package and broadcasts an update to it,
 * carrying all of its widget ids, so each provider redraws.
 */
package helpers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the app's home-screen widgets, if it has any, to show the service's state again.
 */
public class WidgetUpdater {
    public static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Without a widget manager there are no widgets to update, so nothing is sent.
        if (manager == null) {
            return;
        }
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // Providers from other apps are skipped, and setComponent sends the broadcast only to
            // the matching provider.
            if (info.provider.getPackageName().equals(context.getPackageName())) {
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(info.provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(info.provider)));
            }
        }
    }
}
