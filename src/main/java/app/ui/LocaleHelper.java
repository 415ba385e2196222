package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import su.zenlebex.client305_MVGroupTechnologics.App;

/**
 * The app's language. The "locale" preference holds a language code ("en", "uk", "kaa", …), or
 * the device's locale until the driver picks one.
 */
public class LocaleHelper {
    /**
     * @return the device's locale, such as "en_US", whatever the app shows
     */
    public static String getDefaultLocale(Context context) {
        return Resources.getSystem().getConfiguration().locale.toString();
    }

    /**
     * @return the language of the device's locale, such as "en"
     */
    public static String getDefaultLanguage(Context context) {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    /**
     * Makes the context's resources show the given language ("en" or "en_US").
     */
    public static void setLocale(Context context, String locale) {
        String[] parts = locale.split("_");
        Locale chosen = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        Locale.setDefault(chosen);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(chosen);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Applies the stored language again, after a configuration change put back the device's.
     */
    public static void refreshLocale(Context context) {
        setLocale(context, App.getPreferences(context).getString("locale", getDefaultLocale(context)));
    }
}
