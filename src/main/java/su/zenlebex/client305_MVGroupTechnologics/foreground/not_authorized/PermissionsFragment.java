/*
 * Requests fine and coarse location from the user and, once both are held, pops this destination
 * off the navigation stack. isGranted is static and reads the application context, so other code
 * can check the same two permissions without an instance of this fragment.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.not_authorized;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * Asks for the location permissions the service needs; once they are granted it goes back.
 */
public class PermissionsFragment extends Fragment {
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Registered in a field initializer because registration must happen before the fragment is
     * created; a later call would throw.
     */
    private final ActivityResultLauncher<String[]> request = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // The result map is ignored and the current state is read again, so a partial
                // grant, such as coarse only, keeps the user on this screen.
                if (isGranted()) {
                    NavHostFragment.findNavController(this).popBackStack();
                }
            });

    public static boolean isGranted() {
        // Every permission in the array must be granted, and the first missing one returns false.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(App.getAppContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permissions, container, false);
        view.findViewById(R.id.permissionsGrantButton).setOnClickListener(v -> request.launch(PERMISSIONS));
        return view;
    }
}
