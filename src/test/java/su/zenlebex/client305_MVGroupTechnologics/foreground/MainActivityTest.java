/*
 * Tests MainActivity under Robolectric on top of AppUnderTest: first start through privacy,
 * settings and permissions to the status panel, the overlay step, migration of old preferences,
 * exit and a lost service, and the lock screen flags. The network tests start a server, read the
 * lines the app's service sends it, such as the login "$LGN;driver;secret;", and answer with lines
 * of their own. Steps that depend on the looper idle it or wait with waitFor before asserting.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import app.ui.ResourceUtils;
import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.AppUnderTest;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.MainMenuFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.not_authorized.OverlayPermissionFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.not_authorized.PermissionsFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.not_authorized.PrivacyFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.not_authorized.WelcomeFragment;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;

public class MainActivityTest extends AppUnderTest {
    public MainActivityTest() {
        super(Duration.ZERO);
    }

    /**
     * Sets the text directly, with no focus or key events.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The controller of the top-level navHostFragment; the status panel shows its inner screens in
     * the activity's current fragment, apart from this one.
     */
    private NavController outer() {
        return ((NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment)).getNavController();
    }

    @Test
    public void firstStartAsksPrivacySettingsPermissionsThenWaitsForTheServiceToOpenTheStatusPanel() throws Exception {
        startServer();
        // The overlay is allowed beforehand, so the flow goes from permissions straight to the
        // loader; the next test shows the step when it is not allowed.
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        assertTrue(activity.getCurrentFragment() instanceof PrivacyFragment);

        tap(R.id.privacyAcceptButton);
        assertTrue(preferences.getBoolean("privacyAccepted", false));
        assertTrue(activity.getCurrentFragment() instanceof WelcomeFragment);

        type(R.id.welcomeServer, "127.0.0.1");
        type(R.id.welcomePort, String.valueOf(server.port));
        type(R.id.welcomeLogin, "driver");
        type(R.id.welcomePassword, "secret");
        tap(R.id.welcomeSaveButton);
        assertTrue(activity.getCurrentFragment() instanceof PermissionsFragment);

        tap(R.id.permissionsGrantButton);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Two grant results, one per permission, which assumes the request asked for exactly two.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Runs the app's handling of the result, which opens the loader.
        idle();

        // The loader starts the service, which logs in with the settings given, and waits.
        server.await("$LGN;driver;secret;");
        assertTrue(activity.getCurrentFragment() instanceof LoaderFragment);
        // The panel opens only after a further line from the server; waitFor polls because that
        // line arrives on another thread.
        server.send("BLNC;100");
        waitFor(() -> outer().getCurrentDestination().getId() == R.id.statusPanelFragment);
        // The panel shows its first inner screen.
        waitFor(() -> activity.getCurrentFragment() instanceof MainMenuFragment);
        // The loader is gone from the back stack: Back leaves the app.
        assertFalse(outer().popBackStack());
    }

    @Test
    public void overlayStepAppearsUntilAllowedOrNotToBeAsked() throws Exception {
        startServer();
        configureStarted();
        // Cleared explicitly, so whether the step appears depends only on canDrawOverlays being
        // false.
        preferences.edit().putBoolean("overlay_do_not_ask", false).commit();
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        assertTrue(activity.getCurrentFragment() instanceof OverlayPermissionFragment);

        tap(R.id.overlayDoNotAskButton);
        assertTrue(preferences.getBoolean("overlay_do_not_ask", false));
        assertTrue(activity.getCurrentFragment() instanceof LoaderFragment);
        server.await("$LGN;driver;secret;");
    }

    @Test
    public void oldPreferencesAreMigratedOnceAndTheScreenFollowsThem() {
        SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(app);
        // The old default store holds the keys to migrate; the app's own store is the preferences
        // field.
        old.edit().clear().putString("locale", "ru").putString("screen_orientation", "port").putBoolean("cfrmTime", true).commit();
        // A key already in the new store that the migration must remove.
        preferences.edit().putString("stale", "x").commit();
        ((App) app).onCreate();
        assertEquals("ru", preferences.getString("locale", null));
        assertTrue(preferences.getBoolean("cfrmTime", false));
        assertFalse(preferences.contains("stale"));
        assertEquals("ru", app.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // The old store still says true here, so a second onCreate that kept false proves the
        // migration runs only once.
        preferences.edit().putBoolean("cfrmTime", false).commit();
        ((App) app).onCreate();
        assertFalse(preferences.getBoolean("cfrmTime", true));

        launch();
        assertEquals("ru", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // Old preferences hold no theme, so the default one is expected.
        assertEquals(R.style.SkatTheme_Default, ResourceUtils.getThemeId(activity));
    }

    @Test
    public void exitStopsTheServiceAndClosesTheApp() throws Exception {
        startServer();
        configureStarted();
        launch();
        server.await("$LGN;driver;secret;");
        assertNotNull(activity.service);

        activity.exit();
        shadowOf(Looper.getMainLooper()).idle();
        server.await("$EXIT");
        // Exit must both tell the server ($EXIT) and stop and unbind the service before the
        // activity finishes.
        assertEquals(SkatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(activity.isFinishing());
        controller = null;
    }

    @Test
    public void aServiceLostJustBeforeTheAppClosesIsNotBoundAgain() throws Exception {
        startServer();
        configureStarted();
        launch();
        server.await("$LGN;driver;secret;");
        // The service is lost on the bound connection, then the activity is destroyed at once.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app, SkatService.class));
        controller.pause().stop().destroy();
        controller = null;
        // Six seconds of looper time give any delayed rebind the chance to run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void beforeAndroid81TheScreenShowsOverTheLockScreenAndTurnsItOn() {
        launch();
        // the phone is locked
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        int sdk = Build.VERSION.SDK_INT;
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // O is below 8.1 (O_MR1), so the flags path is taken; the finally block puts the real
        // value back for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        try {
            activity.enableShowOnLockScreen();
            // Masking checks that both flags are set, whatever other window flags there are.
            assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
            activity.disableShowOnLockScreen();
            assertEquals(0, activity.getWindow().getAttributes().flags & flags);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
