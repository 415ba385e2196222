package location;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The device's position from Android's LocationManager: every provider but "passive" (gps,
 * network, fused where there is one) reports its fixes to the listener on the main thread.
 */
public class LocationTracker {
    /** A provider the tracker listens to was turned off. */
    public static final int ERROR_PROVIDER_DISABLED = 2;
    /** No updates could be asked for, for want of a location permission. */
    public static final int ERROR_NO_PERMISSION = 3;

    public interface Listener {
        void onLocationChanged(Location location);

        void onLocationError(int cause);

        /** Satellites used in the last fix, and satellites in view. */
        void onCountersChanged(int usedInFix, int inView);
    }

    private final LocationManager locationManager;
    private final Listener listener;
    private Object satelliteCallback;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onLocationError(ERROR_PROVIDER_DISABLED);
        }
    };

    public LocationTracker(Context context, Listener listener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    /**
     * Asks each provider for a fix every interval milliseconds, and the satellite counts from the
     * GNSS engine (Android N and later).
     */
    public void start(long interval) {
        try {
            for (String provider : locationManager.getAllProviders()) {
                if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                    locationManager.requestLocationUpdates(provider, interval, 0, locationListener, Looper.getMainLooper());
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                GnssStatus.Callback callback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        int used = 0;
                        for (int index = 0; index < status.getSatelliteCount(); index++) {
                            if (status.usedInFix(index)) {
                                used++;
                            }
                        }
                        listener.onCountersChanged(used, status.getSatelliteCount());
                    }
                };
                locationManager.registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
                satelliteCallback = callback;
            }
        } catch (SecurityException e) {
            listener.onLocationError(ERROR_NO_PERMISSION);
        }
    }

    public void stop() {
        locationManager.removeUpdates(locationListener);
        if (satelliteCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) satelliteCallback);
            satelliteCallback = null;
        }
    }

    /**
     * @return the provider's last known fix, or null when it has none
     */
    public Location getLastLocation(String provider) {
        return locationManager.getLastKnownLocation(provider);
    }
}
