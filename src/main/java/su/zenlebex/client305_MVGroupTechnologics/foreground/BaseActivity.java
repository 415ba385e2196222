/*
 * Base activity that starts and binds the foreground SkatService and hands the binder to its
 * EventManager and to every ServiceFragment. Work requested before the connection is queued and
 * runs once the service is ready. After an unexpected disconnect it binds again 5000 ms later,
 * unless disconnectService has set destroyed. The binding flag is true from connectService until
 * onServiceConnected. Subclasses call connectService themselves. The activity also applies locale,
 * theme, orientation and keep-screen-on from preferences, and drops event subscriptions on every
 * pause.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import app.ui.LocaleHelper;
import app.ui.Logger;
import app.ui.ResourceUtils;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.event.EventManager;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatServiceBinder;

abstract public class BaseActivity extends FragmentActivity {
    /**
     * Null until onServiceConnected, and set back to null on disconnect.
     */
    protected SkatServiceBinder service;
    protected boolean exiting;
    /**
     * True while a bind is in progress; it keeps connectService from binding twice and makes
     * runWhenServiceReady queue its work.
     */
    protected boolean binding;
    /**
     * Set by disconnectService to stop automatic reconnects; connectService sets it back to false.
     */
    protected boolean destroyed;

    protected EventManager eventManager;
    protected SharedPreferences preferences;
    /** Held here: SharedPreferences keeps its listeners only weakly. */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Runnables waiting for the service; every access locks the list itself, and onServiceReady
     * empties it.
     */
    private final List pendingActions = new ArrayList<Runnable>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Logger.debug("BaseActivity", "Connected to service");

            service = SkatServiceBinder.Stub.asInterface(binder);
            // The event manager gets the binder before onServiceReady runs, so queued actions can
            // already subscribe.
            eventManager.setService(service);

            onServiceReady();

            // Cleared only after the ready handlers have run, so runWhenServiceReady still queues
            // work during that time.
            binding = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.debug("BaseActivity", "Disconnected from service");
            service = null;
            binding = false;
            onServiceLost();

            if (!destroyed) {
                // Retries the bind 5000 ms after the loss, on the main thread.
                handler.postDelayed(() -> reconnect(), 5000);
            }
        }

        private void reconnect() {
            // Not once the activity has closed in the meantime: it would bind the service again.
            if (!destroyed) {
                connectService();
            }
        }
    };

    /**
     * Maps "port" to sensor portrait and "alb" to sensor landscape; any other value, including the
     * default "auto", gives FULL_USER. It only requests a change when the value differs from the
     * current one.
     */
    private void applyScreenOrientation(Configuration newConfig) {
        String mode = preferences.getString("screen_orientation", "auto");

        int orientation;

        if ("port".equals(mode)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if ("alb".equals(mode)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        }

        if (getRequestedOrientation() != orientation) {
            try {
                Logger.debug("BaseActivity", "Set orientation to " + orientation);
                setRequestedOrientation(orientation);
            }
            catch (IllegalStateException e) {
                // Not an error
            }
        }
    }

    /**
     * Walks the fragment tree and goes into the children of ServiceFragment and NavHostFragment
     * only. Passing null on service loss detaches the binder from the fragments.
     */
    private void bindFragments(List<Fragment> fragments, SkatServiceBinder skatServiceBinder) {
        for (Fragment frag : fragments) {
            try {
                if (frag instanceof ServiceFragment) {
                    ServiceFragment serviceFragment = (ServiceFragment)frag;
                    serviceFragment.setService(skatServiceBinder);
                    bindFragments(serviceFragment.getChildFragmentManager().getFragments(), skatServiceBinder);
                } else if (frag instanceof NavHostFragment) {
                    bindFragments(frag.getChildFragmentManager().getFragments(), skatServiceBinder);
                }

            }
            catch (IllegalStateException e) {
                // Спорадично возникают исключения при обращении к закрывающемуся фрагменту
            }
        }
    }

    public void exit() {
        exitWithMessage(null);
    }

    /**
     * Tells the service to exit, unbinds, and stops it, in that order. If any step throws, the
     * rest of those steps are skipped, but the whole task is still finished.
     */
    public void exitWithMessage(String text) {
        exiting = true;
        if (text != null) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        try {
            if (service != null) {
                service.exit();
            }
            disconnectService();

            Intent intent = new Intent(this, SkatService.class);
            this.stopService(intent);
        }
        catch (Exception e) {
            Logger.debug("BaseActivity", "Служба еще не запущена");
        }

        finishAndRemoveTask();
        finishAffinity();
    }

    /**
     * Fragments get the binder first; queued actions then run in the order they were added. A
     * failing action is reported to Crashlytics and the remaining ones still run.
     */
    protected void onServiceReady() {
        bindFragments(this.getSupportFragmentManager().getFragments(), service);
        synchronized (pendingActions) {
            for (Runnable r : (List<Runnable>)pendingActions) {
                try {
                    r.run();
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            pendingActions.clear();
        }
    }

    protected void onServiceLost() {
        bindFragments(this.getSupportFragmentManager().getFragments(), null);
    }

    /**
     * Finishes this activity and starts each intent of the stack with no transition animation.
     */
    public void startFromTaskStack(TaskStackBuilder taskStackBuilder) {
        finish();
        for(Intent intent : taskStackBuilder.getIntents()) {
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Runs at once, on the caller's thread, only when connected and not binding; otherwise the
     * action waits for the next onServiceReady.
     */
    protected void runWhenServiceReady(Runnable runnable) {
        if (binding || service == null) {
            synchronized (pendingActions) {
                pendingActions.add(runnable);
            }
            return;
        }
        runnable.run();
    }

    /**
     * Returns early when already connected or already binding, so repeated calls do not bind
     * twice.
     */
    public void connectService() {

        if (service != null) {
            return;
        }
        if (binding) {
            return;
        }

        // Re-enables automatic reconnects after an earlier disconnectService.
        destroyed = false;
        binding = true;
        Intent intent = new Intent(this, SkatService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O on, the service is started as a foreground service, so the platform
            // requires it to call startForeground soon after.
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, serviceConnection,Context.BIND_AUTO_CREATE);
    }

    @Override
    public void finish() {
        // Unbinds before finishing, which also marks the activity destroyed so no reconnect is
        // scheduled.
        disconnectService();
        super.finish();
    }

    public void disconnectService() {
        destroyed = true;
        binding = false;
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound; in
            // that case the fragments are detached from the service.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            onServiceLost();
        }
    }

    /**
     * API 27+ uses the activity methods and older versions use window flags. API 26+ also asks the
     * system to dismiss the keyguard.
     */
    protected void enableShowOnLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(
                    KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        }
    }

    protected void disableShowOnLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        eventManager = new EventManager(this);
        preferences = App.getPreferences(this);
        // Locale and theme are applied before super.onCreate so the views it creates use them.
        LocaleHelper.setLocale(this, preferences.getString("locale", LocaleHelper.getDefaultLocale(this)));

        Resources.Theme theme = getTheme();
        Resources.Theme globalTheme = ResourceUtils.getCurrentTheme();
        int curThemeResource = ResourceUtils.getThemeId(theme);
        int globalThemeResource = ResourceUtils.getThemeId(globalTheme);

        // The activity's theme id is compared with the global current theme; when they differ,
        // both the application and this activity switch to the theme from ResourceUtils.
        if (globalThemeResource != curThemeResource) {
            // Обновляем тему и перерисовываем активити
            getApplication().setTheme(ResourceUtils.getThemeResource(this));
            setTheme(ResourceUtils.getThemeResource(this));
        }
        super.onCreate(savedInstanceState);

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                // A locale change applies the new locale and recreates the activity; a theme
                // change only recreates it, and onCreate then picks up the new theme.
                if (s.equals("locale")) {
                    LocaleHelper.setLocale(BaseActivity.this, sharedPreferences.getString("locale", LocaleHelper.getDefaultLocale(BaseActivity.this)));
                    BaseActivity.this.recreate();
                }
                else if (s.equals("theme")) {
                    BaseActivity.this.recreate();
                }
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        // Every activity built on this class keeps the screen on while it is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        disconnectService();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Subscriptions are dropped on every pause, so screens must subscribe again after they
        // resume.
        eventManager.clear();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each resume, so an orientation setting changed on another screen takes effect on
        // return.
        applyScreenOrientation(getResources().getConfiguration());
    }
}
