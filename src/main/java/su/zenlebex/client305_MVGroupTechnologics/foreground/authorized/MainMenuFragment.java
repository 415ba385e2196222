package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import app.ui.NavOptionsHelper;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.ServiceFragment;

/**
 * The main menu, the first screen of the status panel's inner navigation: it opens the driver's
 * orders, the free orders, the chat, the settings and the photo report.
 */
public class MainMenuFragment extends Fragment {
    /**
     * Asks whether to leave the app; yes stops the service and closes the app.
     */
    public static void showExitMenu(ServiceFragment fragment) {
        new AlertDialog.Builder(fragment.requireContext())
                .setMessage(R.string.exit_confirm)
                .setPositiveButton(R.string.yes, (dialog, which) -> fragment.exitApp())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);
        Bundle firstPage = new Bundle();
        firstPage.putInt("page", 0);
        view.findViewById(R.id.mainMenuAssignedOrdersButton).setOnClickListener(v -> open(R.id.assignedOrdersFragment, firstPage));
        view.findViewById(R.id.mainMenuFreeOrdersButton).setOnClickListener(v -> open(R.id.freeOrdersFragment, null));
        view.findViewById(R.id.mainMenuMessagesButton).setOnClickListener(v -> open(R.id.globalChatChannelFragment, null));
        view.findViewById(R.id.mainMenuPreferencesButton).setOnClickListener(v -> open(R.id.preferencesFragment, null));
        view.findViewById(R.id.mainMenuPhotoReportButton).setOnClickListener(v -> open(R.id.photoReportFragment, null));
        return view;
    }

    private void open(int destination, Bundle args) {
        NavHostFragment.findNavController(this).navigate(destination, args, NavOptionsHelper.defaultOptions());
    }
}
