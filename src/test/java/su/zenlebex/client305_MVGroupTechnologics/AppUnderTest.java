package su.zenlebex.client305_MVGroupTechnologics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.foreground.MainActivity;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.MainMenuFragment;

/**
 * Test helper: the base of the tests that run the app as a phone does, MainActivity with its
 * service (ServiceHost), against the dispatch-server stand-in on 127.0.0.1, which takes the login
 * "driver" with the password "secret". idle() runs the main looper, its clock going on by the
 * step the test gives, and hands the service what the app started it with; waitFor() does so
 * until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealResultReceiver.class)
public abstract class AppUnderTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences preferences = App.getDefaultPreferences();
    private final Duration step;
    protected DispatchServerProcess server;
    protected ServiceHost host;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected AppUnderTest(Duration step) {
        this.step = step;
    }

    @After
    public void stop() {
        if (controller != null)
            controller.pause().stop().destroy();
        if (host != null)
            host.close();
        if (server != null)
            server.close();
    }

    /** Starts the stand-in and the service's host; the stores, which outlive a test, are emptied. */
    protected void startServer() throws Exception {
        server = DispatchServerProcess.start(0, "driver", "secret");
        host = new ServiceHost(app);
        DatabaseHelper.getInstance(app).clearAll();
    }

    /** The settings name the stand-in and the driver's login. */
    protected void configure() {
        preferences.edit().putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(server.port))
                .putString("login", "driver").putString("password", "secret").commit();
    }

    /** The settings, and the start's steps done: the privacy notice accepted, the overlay not to be asked, the location allowed. */
    protected void configureStarted() {
        configure();
        preferences.edit().putBoolean("privacyAccepted", true).putBoolean("overlay_do_not_ask", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts the app as a phone does. */
    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** The service logs in and hears from the server; the status panel opens on its main menu. */
    protected void logIn() throws InterruptedException {
        server.await("$LGN;driver;secret;");
        server.send("BLNC;100");
        waitFor(() -> activity.getCurrentFragment() instanceof MainMenuFragment);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(step);
        if (host != null)
            host.run();
    }

    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, this::idle);
    }

    /** Runs idle until the condition holds, for up to 30 s: a loaded machine is slower. */
    public static void waitFor(BooleanSupplier condition, Runnable idle) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle.run();
            Thread.sleep(30);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The phone's GPS gives a fix at the latitude (longitude 37.62) with the speed in m/s. */
    public static void simulateFix(double latitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(37.62);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }
}
