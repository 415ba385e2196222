package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives the app's preference files by name.
 */
public class PreferencesProvider {
    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
