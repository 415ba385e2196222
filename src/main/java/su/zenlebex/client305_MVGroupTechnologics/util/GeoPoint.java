package su.zenlebex.client305_MVGroupTechnologics.util;

import android.graphics.PointF;

/**
 * A point on the map: x is the longitude and y the latitude, the way Place.distanceSquared reads
 * them, with an optional height. The forms with a height take the latitude first, like a Location.
 */
public class GeoPoint extends PointF {
    public Double height;

    public GeoPoint(double longitude, double latitude) {
        super((float) longitude, (float) latitude);
    }

    public GeoPoint(Double latitude, Double longitude, Double height) {
        set(latitude, longitude, height);
    }

    public void set(Double latitude, Double longitude, Double height) {
        set(longitude.floatValue(), latitude.floatValue());
        this.height = height;
    }

    public double getLatitude() {
        return y;
    }

    public double getLongitude() {
        return x;
    }

    /**
     * A point on the globe: the latitude within ±90 and the longitude within ±180 degrees.
     */
    public boolean isValid() {
        return Math.abs(y) <= 90 && Math.abs(x) <= 180;
    }
}
