/*
 * Shows the privacy notice and, on accept, stores privacyAccepted as true in the app preferences
 * before popping back to the previous destination.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.not_authorized;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The privacy notice. The driver accepts it once (privacyAccepted) and goes back to the loader.
 */
public class PrivacyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy, container, false);
        view.findViewById(R.id.privacyAcceptButton).setOnClickListener(v -> {
            // The button is the only place here that stores the flag, so leaving the screen any
            // other way records nothing.
            App.getPreferences(requireContext()).edit().putBoolean("privacyAccepted", true).apply();
            NavHostFragment.findNavController(this).popBackStack();
        });
        return view;
    }
}
