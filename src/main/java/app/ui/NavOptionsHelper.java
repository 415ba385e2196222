/*
 * Builds navigation options that share one set of enter, exit and pop animations; optionsFor also
 * pops the back stack so the next screen takes the place of the current one.
 */
package app.ui;

import su.zenlebex.client305_MVGroupTechnologics.R;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;

abstract public class NavOptionsHelper {

    static public NavOptions defaultOptions() {
        return defaultOptionsBuilder().build();
    }

    static public NavOptions.Builder defaultOptionsBuilder() {
        return new NavOptions.Builder()
                .setEnterAnim(R.anim.default_enter_anim)
                .setExitAnim(R.anim.default_exit_anim)
                .setPopEnterAnim(R.anim.default_pop_enter_anim)
                .setPopExitAnim(R.anim.default_pop_exit_anim);
    }

    /**
     * With inclusive false, popping up to the previous entry removes only the entries above it, so
     * after navigating, the back button skips the screen being left.
     */
    public static NavOptions optionsFor(NavController navController) {
        NavBackStackEntry previousEntry = navController.getPreviousBackStackEntry();
        // A null previousEntry gives the plain default animations, with no setPopUpTo call.
        return (previousEntry != null)
                ? defaultOptionsBuilder().setPopUpTo(previousEntry.getDestination().getId(), false).build()
                : defaultOptions();
    }

}
