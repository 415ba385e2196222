/*
 * Clears the whole local database through DatabaseHelper when a received intent's data URI equals
 * "package:" plus this app's own package name.
 */
package su.zenlebex.client305_MVGroupTechnologics.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.Logger;
import storage.DatabaseHelper;

public class UpgradeReceiver extends BroadcastReceiver {
    public UpgradeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData().toString().equals("package:" + context.getPackageName())) {
            Logger.info("skat", "Приложение обновилось. Очищаем базу");
            DatabaseHelper.getInstance(context.getApplicationContext()).clearAll();
        }
    }
}
