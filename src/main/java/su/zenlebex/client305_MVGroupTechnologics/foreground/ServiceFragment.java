package su.zenlebex.client305_MVGroupTechnologics.foreground;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.event.EventManager;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatServiceBinder;

/**
 * The base of the app's screens: the service's binder once the activity is bound to the service,
 * the app's preferences, the activity's event subscriptions and the controller of the navigation
 * host the screen is shown in. The screens name some of these differently (service and
 * serviceBinder, preferences and prefs, eventManager and serviceEvents); each pair holds the same
 * object.
 */
public abstract class ServiceFragment extends Fragment {
    protected SkatServiceBinder service;
    protected SkatServiceBinder serviceBinder;
    protected SharedPreferences preferences;
    protected SharedPreferences prefs;
    protected EventManager eventManager;
    protected EventManager serviceEvents;
    protected NavController navController;
    protected FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = requireActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = prefs = App.getPreferences(requireContext());
        eventManager = serviceEvents = getBaseActivity().eventManager;
        navController = NavHostFragment.findNavController(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen opened after the activity was bound takes the activity's binder.
        if (getBaseActivity().service != null) {
            setService(getBaseActivity().service);
        }
    }

    @Override
    public void onDestroy() {
        setService(null);
        super.onDestroy();
    }

    private BaseActivity getBaseActivity() {
        return (BaseActivity) requireActivity();
    }

    /**
     * The activity hands each screen the binder when it is bound to the service, and null when the
     * binding is lost.
     */
    public void setService(SkatServiceBinder binder) {
        if (service != null && binder != service) {
            onServiceDisconnecting();
        }
        service = serviceBinder = binder;
        if (binder != null) {
            onServiceBound();
        }
    }

    /**
     * Called when the screen gets the binder.
     */
    protected void onServiceBound() {
        onServiceConnected();
    }

    protected void onServiceConnected() {
    }

    /**
     * Called before the screen loses the binder.
     */
    protected void onServiceDisconnecting() {
    }

    /**
     * The binder, or null while the screen has none: for the screen's dialogs.
     */
    public SkatServiceBinder getService() {
        return service;
    }

    public boolean isServiceConnected() {
        return service != null;
    }

    public boolean isServiceBound() {
        return isServiceConnected();
    }

    /**
     * Runs the action now if the activity is bound to the service, else once it is.
     */
    protected void runWhenReady(Runnable runnable) {
        getBaseActivity().runWhenServiceReady(runnable);
    }

    protected void runOnServiceConnected(Runnable runnable) {
        runWhenReady(runnable);
    }

    protected void whenConnected(Runnable runnable) {
        runWhenReady(runnable);
    }

    /**
     * Starts the service and binds the activity to it, unless it is bound already.
     */
    protected void connectToService() {
        getBaseActivity().connectService();
    }

    protected void initFragment() {
        connectToService();
    }

    /**
     * Follows a navigation action from this screen while it is still the one shown; an event that
     * arrives later finds another screen there and changes nothing.
     */
    protected void navigateTo(int actionId) {
        NavDestination current = navController.getCurrentDestination();
        if (current != null && current.getAction(actionId) != null) {
            navController.navigate(actionId);
        }
    }

    public void exitApp() {
        getBaseActivity().exit();
    }

    /**
     * Closes the navigation menu: the drawer of the screen's layout, when its root is one.
     */
    protected void hideNavigationMenu() {
        View view = getView();
        if (view instanceof DrawerLayout) {
            ((DrawerLayout) view).closeDrawers();
        }
    }
}
