package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import java.util.Locale;

import su.zenlebex.client305_MVGroupTechnologics.util.GeoPoint;

/**
 * Hands the way to an order to the navigation app the phone has.
 */
public class NavigatorHelper {
    /**
     * Opens the order's point in a navigation app by a geo: link. The link carries only the point:
     * the app routes from the phone's own position, so the driver's location is not sent. Without
     * a point nothing opens.
     */
    public static void start(Activity activity, Location location, GeoPoint coordinates) {
        if (coordinates == null) {
            return;
        }
        String point = String.format(Locale.US, "%f,%f", coordinates.getLatitude(), coordinates.getLongitude());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point)));
    }
}
