package t6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.Place;
import su.zenlebex.client305_MVGroupTechnologics.ui.widgets.route.TextRouteView;

import z6.StandardOrderFragment;

@RunWith(RobolectricTestRunner.class)
public class OrderContentFragmentTest {
    private static Order order(String street) throws Exception {
        Order order = new Order(new JSONObject().put("id", 7));
        Place source = new Place(53.1, 56.75);
        source.setStreet(street);
        order.setSource(source);
        return order;
    }

    @Test
    public void contentShowsItsOrderAndTakesLaterStatesInPlace() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.SkatTheme_Default);
        FragmentActivity activity = controller.setup().get();

        OrderContentFragment content = OrderContentFragment.create(StandardOrderFragment.class, order("Lenina"));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, content).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        TextRouteView route = activity.findViewById(R.id.orderDetailsRoute);
        assertEquals("Order taken", ((TextView) activity.findViewById(R.id.orderContentTitle)).getText().toString());
        assertEquals("Order #7", ((TextView) activity.findViewById(R.id.orderDetailsInfo)).getText().toString());
        assertEquals("Lenina", route.getOrder().getSource().getStreet());
        assertTrue(route.getHeight() > 0);

        content.bind(order("Mira"));
        assertEquals("Mira", route.getOrder().getSource().getStreet());

        assertNull(OrderContentFragment.create(String.class, order("Mira")));
    }
}
