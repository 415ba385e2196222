package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenu.preferences;

import androidx.fragment.app.Fragment;

/**
 * The app's settings. A destination of the status panel's navigation; empty until the screen
 * is written.
 */
public class PreferencesFragment extends Fragment {
}
