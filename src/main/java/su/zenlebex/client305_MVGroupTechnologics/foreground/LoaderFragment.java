/*
 * Splash screen that runs each time it resumes and sends the user to the first setup step not yet
 * done. The checks run in a fixed order: privacy acceptance; then notification channels and the
 * pending push token; then server settings, permissions, and overlay permission. Once every check
 * passes, it subscribes to the service state event and moves to the status panel on the first
 * result. Coming back from any setup screen runs the checks again from the start.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.DeviceHelper;
import app.ui.Logger;
import app.ui.NotificationChannels;
import app.ui.StringUtils;

import overlay.OverlayHelper;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.event.EventReceiver;
import su.zenlebex.client305_MVGroupTechnologics.foreground.not_authorized.PermissionsFragment;
import su.zenlebex.client305_MVGroupTechnologics.push.FCMessagingService;

public class LoaderFragment extends ServiceFragment {
    View rootView;

    protected boolean isPrivacyAccepted() {
        return preferences.getBoolean("privacyAccepted", false);
    }

    /**
     * All four of mainServer, mainPort, login and password must be non-empty. For example, a saved
     * login with an empty password returns false, which leads to the welcome screen.
     */
    protected boolean isServerConfigured() {
        if (StringUtils.isEmpty(preferences.getString("mainServer", ""))) {
            return false;
        }
        if (StringUtils.isEmpty(preferences.getString("mainPort", ""))) {
            return false;
        }
        if (StringUtils.isEmpty(preferences.getString("login", ""))) {
            return false;
        }
        if (StringUtils.isEmpty(preferences.getString("password", ""))) {
            return false;
        }
        return true;
    }

    protected void routeToNextScreen() {
        if (!isPrivacyAccepted()) {
            navController.navigate(R.id.action_loaderFragment_to_privacyFragment);
            return;
        }

        // Runs only after privacy has been accepted, since the earlier branch returns first.
        NotificationChannels.createChannels(getContext(), getParentFragmentManager());

        try {
            FCMessagingService.sendPendingToken();
        } catch (NullPointerException e) {
            Logger.warning("LoaderFragment", "Fcm push token is not sent");
        }

        if (!isServerConfigured()) {
            navController.navigate(R.id.action_loaderFragment_to_welcomeFragment);
            return;
        }

        if (!PermissionsFragment.isGranted()) {
            navController.navigate(R.id.action_loaderFragment_to_permissionsFragment);
            return;
        }

        // When the user has chosen "do not ask", both overlay checks are skipped. Otherwise MIUI
        // devices are checked by DeviceHelper, and other devices are sent to the overlay screen
        // whenever OverlayHelper reports an error.
        if (!preferences.getBoolean("overlay_do_not_ask", false)) {
            if (DeviceHelper.isMiUi() && !DeviceHelper.hasOverlayPermission(requireContext())) {
                Logger.error("LoaderFragment", "MiUi device: Screen Overlay Not allowed");
                navController.navigate(R.id.action_loaderFragment_to_overlayPermissionFragment);
                return;
            }
            else if (OverlayHelper.getOverlayError(getContext()) != null) {
                Logger.error("LoaderFragment", "SDK_INT > 23: Screen Overlay Not allowed");
                navController.navigate(R.id.action_loaderFragment_to_overlayPermissionFragment);
                return;
            }
        }

        // The subscription waits until the service is ready. Any result for "SkatServiceState"
        // code 12 navigates, whatever its resultCode.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                eventManager.subscribe("SkatServiceState", 12, new EventReceiver.Callback() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        navigateTo(R.id.action_loaderFragment_to_statusPanelFragment);
                    }
                });
            }
        });
        // Reached only when every check above has passed.
        initFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        routeToNextScreen();
    }
}
