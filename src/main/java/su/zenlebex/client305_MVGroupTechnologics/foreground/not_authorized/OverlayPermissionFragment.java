/*
 * Sends the driver to the system screen for drawing over other apps, or records a refusal. Either
 * way, this destination is then popped off the navigation stack. settingsOpened links the click on
 * the settings button to the next onResume, which comes when the user returns from the system
 * screen.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.not_authorized;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * Asks the driver to let the app draw over other apps. Back from the system setting, or after "do
 * not ask" (overlay_do_not_ask), it goes back to the loader, which checks again.
 */
public class OverlayPermissionFragment extends Fragment {
    /**
     * Stays false until the settings button is pressed, so the first onResume after the view
     * appears does not pop at once.
     */
    private boolean settingsOpened;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overlay_permission, container, false);
        view.findViewById(R.id.overlaySettingsButton).setOnClickListener(v -> {
            settingsOpened = true;
            // The package: data opens the setting for this app alone rather than the list of all
            // apps.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + requireContext().getPackageName())));
        });
        view.findViewById(R.id.overlayDoNotAskButton).setOnClickListener(v -> {
            App.getPreferences(requireContext()).edit().putBoolean("overlay_do_not_ask", true).apply();
            NavHostFragment.findNavController(this).popBackStack();
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (settingsOpened) {
            // This pops whether or not the permission was granted, since the check is left to the
            // screen behind.
            NavHostFragment.findNavController(this).popBackStack();
        }
    }
}
