/*
 * Checks that the tracker built by LocationProviders.create forwards fixes from both the gps and
 * network providers to its listener. It reports a disabled provider as an error, keeps the last
 * fix of each provider, and forwards nothing after stop. The listener writes fixes into heard as
 * "provider latitude" strings and errors as int codes, so the whole event order can be compared as
 * one list.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private final List<Object> heard = new ArrayList<>();
    private final LocationTracker.Listener listener = new LocationTracker.Listener() {
        @Override
        public void onLocationChanged(Location location) {
            heard.add(location.getProvider() + " " + location.getLatitude());
        }

        @Override
        public void onLocationError(int cause) {
            heard.add(cause);
        }

        // Satellite counts play no part in these assertions.
        @Override
        public void onCountersChanged(int usedInFix, int inView) {
        }
    };

    @Test
    public void fixesOfEachProviderReachTheListenerUntilStopped() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowLocationManager locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        LocationTracker tracker = LocationProviders.create(context, listener);
        // Idling lets the start-up registration finish. Clearing heard then drops anything raised
        // while starting, so the list holds only the simulated events.
        tracker.start(1000L);
        ShadowLooper.idleMainLooper();
        heard.clear();

        locationManager.simulateLocation(fix("gps", 55.75));
        locationManager.simulateLocation(fix("network", 55.76));
        // Disabling gps must produce ERROR_PROVIDER_DISABLED after the two fixes.
        locationManager.setProviderEnabled("gps", false);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("gps 55.75", "network 55.76", LocationTracker.ERROR_PROVIDER_DISABLED), heard);
        // The network provider's last fix is the 55.76 one just simulated.
        assertEquals(55.76, tracker.getLastLocation("network").getLatitude(), 0);

        tracker.stop();
        locationManager.simulateLocation(fix("network", 55.77));
        ShadowLooper.idleMainLooper();
        // After stop, the 55.77 fix is not heard, so the count stays at the three earlier events.
        assertEquals(3, heard.size());
    }

    /**
     * Builds a fix at a fixed longitude, stamped with the current wall-clock time.
     */
    private static Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(37.62);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
