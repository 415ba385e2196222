/*
 * Collects server, port, login and password from four text fields, saves them as strings in the
 * app preferences, and then pops back. The values are trimmed here but not validated.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.not_authorized;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The first settings: the dispatch server's address and port, the driver's login and password.
 * Saving them goes back to the loader, which checks that none is empty.
 */
public class WelcomeFragment extends Fragment {
    /**
     * Kept so text() can find the fields after onCreateView returns; it always holds the latest
     * inflated view.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_welcome, container, false);
        view.findViewById(R.id.welcomeSaveButton).setOnClickListener(v -> {
            // All four keys go into one edit, so apply stores them together, and an untouched
            // field is saved as an empty string.
            App.getPreferences(requireContext()).edit()
                    .putString("mainServer", text(R.id.welcomeServer))
                    .putString("mainPort", text(R.id.welcomePort))
                    .putString("login", text(R.id.welcomeLogin))
                    .putString("password", text(R.id.welcomePassword))
                    .apply();
            NavHostFragment.findNavController(this).popBackStack();
        });
        return view;
    }

    private String text(int id) {
        // Trims leading and trailing whitespace from every field, the password included.
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }
}
