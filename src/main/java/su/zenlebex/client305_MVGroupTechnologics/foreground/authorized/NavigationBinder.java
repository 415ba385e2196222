package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized;

import androidx.navigation.NavController;

import su.zenlebex.client305_MVGroupTechnologics.foreground.MainActivity;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatServiceBinder;

/**
 * Ties the activity's status panel to the service and to the controller of its inner navigation,
 * once per controller: it keeps what it was bound to.
 */
public class NavigationBinder {
    private final MainActivity activity;
    private SkatServiceBinder service;
    private NavController navController;

    public NavigationBinder(MainActivity activity) {
        this.activity = activity;
    }

    public boolean isBound(NavController navController) {
        return navController != null && navController == this.navController && service != null;
    }

    public void bind(SkatServiceBinder service, NavController navController) {
        this.service = service;
        this.navController = navController;
    }
}
