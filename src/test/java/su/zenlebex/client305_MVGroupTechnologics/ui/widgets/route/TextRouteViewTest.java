package su.zenlebex.client305_MVGroupTechnologics.ui.widgets.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRouteViewTest {
    private static Place place(String name, String street, double lon, double lat) {
        Place place = new Place(lon, lat);
        place.setName(name);
        place.setStreet(street);
        return place;
    }

    /** Centres of the runs of rows where column x is opaque, of the amber note colour or not. */
    private static List<Integer> runs(Bitmap bitmap, int x, boolean amber) {
        List<Integer> centres = new ArrayList<>();
        for (int y = 0, start = -1; y <= bitmap.getHeight(); y++) {
            int pixel = y < bitmap.getHeight() ? bitmap.getPixel(x, y) : 0;
            boolean on = Color.alpha(pixel) >= 0xC0 && (Color.blue(pixel) < 0x80) == amber;
            if (on && start < 0) start = y;
            if (!on && start >= 0) {
                centres.add((start + y - 1) / 2);
                start = -1;
            }
        }
        return centres;
    }

    @Test
    public void drawsTheRouteWithTheDriverBetweenStopsAndFindsTheTappedStop() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.SkatTheme_Default);
        TextRouteView view = new TextRouteView(context, null);
        Order order = new Order();
        order.setSource(place("Airport", "Lenina", 53.10, 56.75));
        order.setViaPlaces(Collections.singletonList(place(null, "Mira", 53.21, 56.86)));
        order.setDestination(place(null, "Pushkina", 53.24, 56.89));
        view.setOrder(order);
        view.setShowPosition(true);
        // 40% of the squared distances lies toward the via stop: the driver is drawn 40% of the
        // way from its marker to the destination's.
        view.setPosition(53.2235, 56.8735, 0.0);

        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(400, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // Beside the route line only the markers reach this column.
        int lineHeight = Math.round(view.largeNotePaint.getFontMetricsInt(null) + 5f);
        int column = Math.round(lineHeight * 0.25f) + 3;
        List<Integer> stops = runs(bitmap, column, false);
        List<Integer> driver = runs(bitmap, column, true);
        assertEquals(3, stops.size());
        assertEquals(1, driver.size());
        assertEquals(stops.get(1) + 0.4 * (stops.get(2) - stops.get(1)), driver.get(0), 1.5);
        // Each stop's text stands beside its marker.
        for (int y : stops) {
            boolean text = false;
            for (int x = lineHeight; x < 400; x++) text |= bitmap.getPixel(x, y) != 0;
            assertTrue(text);
        }

        String[] streets = {"Lenina", "Mira", "Pushkina"};
        for (int i = 0; i < 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, stops.get(i) + 3, 0));
            assertEquals(streets[i], view.findPlaceAt(view.touchPoint).getStreet());
        }
    }
}
