package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenu.preferences;

import android.os.Bundle;
import android.text.InputType;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The settings screen (res/xml/preferences.xml): each change goes at once into the app's
 * preferences, where the code reads it; a changed server or login makes the service connect
 * again (its preference listener).
 */
public class PreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName(App.defaultPreferencesName);
        setPreferencesFromResource(R.xml.preferences, rootKey);
        for (String key : new String[]{"mainPort", "reservPort", "timeselect_timeout", "gps_interval"}) {
            setInputType(key, InputType.TYPE_CLASS_NUMBER);
        }
        setInputType("password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    private void setInputType(String key, int type) {
        EditTextPreference preference = findPreference(key);
        preference.setOnBindEditTextListener(editText -> editText.setInputType(type));
    }
}
