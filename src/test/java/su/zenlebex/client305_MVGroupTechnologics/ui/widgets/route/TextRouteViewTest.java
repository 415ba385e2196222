/*
 * Robolectric tests that draw TextRouteView into a 400-pixel-wide bitmap with native graphics,
 * then read a single pixel column to locate the stop markers and the amber driver marker by
 * colour. The view helper builds an order with a fixed destination and a fixed driver position,
 * and draw measures, lays out and renders it. The tests check the driver's height between two
 * stops and the text beside each stop. They then send touches at the marker rows and check that
 * findPlaceAt returns the matching place.
 */
package su.zenlebex.client305_MVGroupTechnologics.ui.widgets.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.Place;
import su.zenlebex.client305_MVGroupTechnologics.util.Point;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRouteViewTest {
    /**
     * Wraps the Robolectric application in the app's default theme, so views built from it resolve
     * that theme.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.SkatTheme_Default);

    private static Place place(String name, String street, double lon, double lat) {
        Place place = new Place(lon, lat);
        place.setName(name);
        place.setStreet(street);
        return place;
    }

    /** Centres of the runs of rows where column x is opaque, of the amber note colour or not. */
    private static List<Integer> runs(Bitmap bitmap, int x, boolean amber) {
        List<Integer> centres = new ArrayList<>();
        // The loop runs one row past the bottom and treats that row as transparent, so a run
        // reaching the last row still closes; a run over rows 10 to 14 closes at y = 15 with
        // centre (10 + 14) / 2 = 12.
        for (int y = 0, start = -1; y <= bitmap.getHeight(); y++) {
            int pixel = y < bitmap.getHeight() ? bitmap.getPixel(x, y) : 0;
            // A pixel counts only when its alpha is at least 0xC0 and whether its blue is below
            // 0x80 matches the flag, so stop markers are the opaque pixels with blue of 0x80 or
            // more.
            boolean on = Color.alpha(pixel) >= 0xC0 && (Color.blue(pixel) < 0x80) == amber;
            if (on && start < 0) start = y;
            if (!on && start >= 0) {
                centres.add((start + y - 1) / 2);
                start = -1;
            }
        }
        return centres;
    }

    /** A view showing the order, with the driver placed 40% of the squared distances from Mira toward Pushkina. */
    private TextRouteView view(Place source, List<Place> via) {
        TextRouteView view = new TextRouteView(context, null);
        Order order = new Order();
        order.setSource(source);
        order.setViaPlaces(via);
        order.setDestination(place(null, "Pushkina", 53.24, 56.89));
        view.setOrder(order);
        view.setShowPosition(true);
        // The driver sits 0.0135 from Mira and 0.0165 from Pushkina on both axes, so the squared
        // distances compare as 0.18225 / (0.18225 + 0.27225) ≈ 0.40, the fraction the tests check.
        view.setPosition(53.2235, 56.8735, 0.0);
        return view;
    }

    private Bitmap draw(TextRouteView view) {
        // The width is fixed at 400 and the height is left unspecified, so the view picks its own
        // height, which is zero without an order.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Bitmap.createBitmap rejects a zero height, so an empty view still gets a one-row bitmap.
        Bitmap bitmap = Bitmap.createBitmap(400, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Beside the route line only the markers reach this column. */
    private static int column(TextRouteView view) {
        // This uses the same line height as the tests, getFontMetricsInt spacing plus 5, taking a
        // quarter and adding 3: with spacing 19 this gives round(24 × 0.25) + 3 = 9.
        return Math.round((view.largeNotePaint.getFontMetricsInt(null) + 5f) * 0.25f) + 3;
    }

    private static void assertTapsFind(TextRouteView view, List<Integer> stops, String... streets) {
        for (int i = 0; i < streets.length; i++) {
            // Each tap lands at x = 200, three pixels below a marker centre. The point the view
            // records from the touch is then looked up, and streets are paired with stop centres
            // in order.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, stops.get(i) + 3, 0));
            assertEquals(streets[i], view.findPlaceAt(view.touchPoint).getStreet());
        }
    }

    @Test
    public void drawsTheRouteWithTheDriverBetweenStopsAndFindsTheTappedStop() {
        TextRouteView view = view(place("Airport", "Lenina", 53.10, 56.75), Collections.singletonList(place(null, "Mira", 53.21, 56.86)));
        Bitmap bitmap = draw(view);

        int lineHeight = Math.round(view.largeNotePaint.getFontMetricsInt(null) + 5f);
        List<Integer> stops = runs(bitmap, column(view), false);
        List<Integer> driver = runs(bitmap, column(view), true);
        assertEquals(3, stops.size());
        assertEquals(1, driver.size());
        // The driver's centre must lie 40% of the way from the second stop's centre to the third,
        // within 1.5 pixels.
        assertEquals(stops.get(1) + 0.4 * (stops.get(2) - stops.get(1)), driver.get(0), 1.5);
        // Each stop's text stands beside its marker.
        for (int y : stops) {
            boolean text = false;
            // Any pixel that is not fully transparent black, right of one line height, counts as
            // text.
            for (int x = lineHeight; x < 400; x++) text |= bitmap.getPixel(x, y) != 0;
            assertTrue(text);
        }

        assertTapsFind(view, stops, "Lenina", "Mira", "Pushkina");
    }

    @Test
    public void aSourceWithCoordinatesOnlyKeepsTheDriverBetweenTheStopsNearestHim() {
        // A source with neither name nor street still yields three stop runs and leaves the driver
        // between Mira and Pushkina.
        TextRouteView view = view(place(null, null, 53.10, 56.75), Collections.singletonList(place(null, "Mira", 53.21, 56.86)));
        Bitmap bitmap = draw(view);

        List<Integer> stops = runs(bitmap, column(view), false);
        List<Integer> driver = runs(bitmap, column(view), true);
        assertEquals(3, stops.size());
        assertEquals(stops.get(1) + 0.4 * (stops.get(2) - stops.get(1)), driver.get(0), 1.5);
    }

    @Test
    public void tapsFindTheirStopPastAStopWithoutTextAndWithThePositionCleared() {
        // There are four places, but the test expects only three marker runs, and the taps must
        // resolve to the three named streets past the via place that has no text.
        TextRouteView view = view(place("Airport", "Lenina", 53.10, 56.75),
                Arrays.asList(place(null, null, 53.15, 56.80), place(null, "Mira", 53.21, 56.86)));
        view.setPosition(null, null, null);

        List<Integer> stops = runs(draw(view), column(view), false);
        assertEquals(3, stops.size());
        assertTapsFind(view, stops, "Lenina", "Mira", "Pushkina");
    }

    @Test
    public void aViewWithoutAnOrderMeasuresAndDrawsNothing() {
        TextRouteView view = new TextRouteView(context, null);
        draw(view);

        // With no order the height is zero, and findPlaceAt returns null for any point.
        assertEquals(0, view.getMeasuredHeight());
        assertNull(view.findPlaceAt(new Point(10, 10)));
    }
}
