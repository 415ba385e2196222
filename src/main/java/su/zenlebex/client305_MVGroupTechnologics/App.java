/*
 * Application class that keeps the base context in a static field so the static accessors can open
 * named SharedPreferences stores anywhere, and prepares those preferences when the process starts.
 * onCreate must set appContext first, because getPreferencesByName returns null while it is unset.
 * It then copies the legacy default preferences into the "DEFAULT" store once, rewrites old sound
 * values, and applies the saved locale.
 */
package su.zenlebex.client305_MVGroupTechnologics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import java.util.Map;

import app.common.SoundPlayer;
import prefs.PreferencesProvider;

import app.ui.LocaleHelper;
import app.ui.StringUtils;

public class App extends MultiDexApplication {
    static public String defaultPreferencesName = "DEFAULT";
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static SharedPreferences getDefaultPreferences() {
        return getPreferencesByName(defaultPreferencesName);
    }

    /**
     * Unlike getDefaultPreferences, this uses the caller's context rather than appContext, so it
     * works before onCreate has run; a null context gives null.
     */
    public static SharedPreferences getPreferences(Context context) {
        if (context == null) {
            return null;
        }

        return PreferencesProvider.getSharedPreferences(context, defaultPreferencesName);
    }

    public static SharedPreferences getPreferencesByName(String pref_name) {
        if (getAppContext() == null) {
            return null;
        }

        return PreferencesProvider.getSharedPreferences(getAppContext(), pref_name);
    }

    /**
     * Versioned by the "lastMigration" int: stage 0 is below 1, so matching sound keys are
     * rewritten and 1 is stored; on later launches 1 is not below 1 and nothing is rewritten.
     */
    synchronized public void migrateSoundSettings(SharedPreferences pref) {
        final int lastMigration = 1;
        int migrationStage = pref.getInt("lastMigration", 0);

        if (migrationStage < lastMigration) {
            SharedPreferences.Editor edit = pref.edit();
            for (String key : SoundPlayer.SOUND_KEYS) {
                String value = pref.getString(key, null);
                // Only values equal to this exact URI string are replaced; null, empty and other
                // sounds keep their value.
                if (!StringUtils.isEmpty(value) && value.equals("content://settings/system/notification_sound")) {
                    edit.putString(key, "default");
                }
            }
            migrationStage = lastMigration;
            edit.apply();
        }
        pref.edit().putInt("lastMigration", migrationStage).apply();
    }

    /**
     * The "migrated" flag in the legacy store makes this run at most once per install.
     */
    synchronized public void migratePreferences() {
        SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (old.getBoolean("migrated", false)) {
            // Already migrated
            return;
        }

        SharedPreferences pref = getDefaultPreferences();
        Map<String, ?> all = old.getAll();

        SharedPreferences.Editor edit = pref.edit();

        // Clear new prefs
        edit.clear();
        for (String key : all.keySet()) {
            Object value = all.get(key);
            // Only Boolean and String values are copied; int, long, float and string-set entries
            // are dropped.
            if (value instanceof Boolean) {
                edit.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                edit.putString(key, (String) value);
            }
        }
        // commit() is synchronous, so the copied values are on disk before the legacy store is
        // flagged as migrated.
        edit.commit();

        SharedPreferences.Editor oldEdit = old.edit();
        oldEdit.putBoolean("migrated", true);
        oldEdit.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies the app locale after a configuration change.
        LocaleHelper.refreshLocale(this.getBaseContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getBaseContext();

        migratePreferences();

        SharedPreferences pref = getDefaultPreferences();
        migrateSoundSettings(pref);

        LocaleHelper.setLocale(this, pref.getString("locale", LocaleHelper.getDefaultLocale(this)));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
