package su.zenlebex.client305_MVGroupTechnologics.foreground;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The app's one activity: it hosts the outer navigation graph, whose first screen is the loader.
 */
public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * The screen shown: the one in the innermost navigation host, such as the status panel's.
     */
    public Fragment getCurrentFragment() {
        Fragment host = getSupportFragmentManager().findFragmentById(R.id.navHostFragment);
        Fragment current = null;
        while (host instanceof NavHostFragment) {
            current = host.getChildFragmentManager().getPrimaryNavigationFragment();
            host = current != null ? current.getChildFragmentManager().getPrimaryNavigationFragment() : null;
        }
        return current;
    }

    /**
     * A screen that handles Back itself gets it first.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        if (current instanceof BackHandler && ((BackHandler) current).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
