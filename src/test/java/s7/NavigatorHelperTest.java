package s7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.Place;

@RunWith(RobolectricTestRunner.class)
public class NavigatorHelperTest {
    @Test
    public void navigationAppGetsTheOrdersSourcePointLatitudeFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Order order = new Order();
        order.setSource(new Place(53.125, 56.75));

        NavigatorHelper.start(activity, null, order.getCoordinates());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("geo:56.750000,53.125000?q=56.750000,53.125000", intent.getDataString());
    }
}
