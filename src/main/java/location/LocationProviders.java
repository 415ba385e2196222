package location;

import android.content.Context;

/**
 * Makes the service's location tracker, over Android's LocationManager.
 */
public class LocationProviders {
    public static LocationTracker create(Context context, LocationTracker.Listener listener) {
        return new LocationTracker(context, listener);
    }
}
