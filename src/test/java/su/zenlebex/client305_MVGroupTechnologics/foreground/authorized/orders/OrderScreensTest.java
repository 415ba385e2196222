/*
 * Exercises the order screens inside the status panel. Each test starts from a logged-in app that
 * has a position fix and requires arrival times to be confirmed, and then feeds dispatcher
 * messages while tapping as the driver would. The helpers confirm dialogs by their exact text,
 * wait for a screen class or for the order screen's title, and navigate the inner nav controller
 * with a single integer argument. Offers appear on the offer screen. Once taken, the order screen
 * follows the status numbers the server sends, until a cancellation closes it.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.AppUnderTest;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.MainMenuFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.assignedOrders.AssignedOrdersFragment;
import su.zenlebex.client305_MVGroupTechnologics.ui.widgets.route.TextRouteView;

/** The order screens in the status panel, driven by the dispatcher and the driver's taps. */
public class OrderScreensTest extends AppUnderTest {
    public OrderScreensTest() {
        super(Duration.ofMillis(300));
    }

    @Before
    public void openPanel() throws Exception {
        startServer();
        configureStarted();
        // With "cfrmTime" set, every arrival time choice asks for confirmation first, which is
        // where the "Arrive in 5 min?" dialogs come from.
        preferences.edit().putBoolean("cfrmTime", true).commit();
        launch();
        logIn();
        // the driver's position
        simulateFix(55.75, 0);
    }

    private void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must match exactly, not just contain the text, before the positive button is
        // pressed.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void waitForScreen(Class<?> screen) throws InterruptedException {
        waitFor(() -> screen.isInstance(activity.getCurrentFragment()));
    }

    /** The order screen's content shows the line. */
    private void waitForContent(String title) throws InterruptedException {
        // The title view may not exist yet while the order screen is still building its content,
        // hence the null check before reading it.
        waitFor(() -> activity.getCurrentFragment() instanceof OrderFragment
                && activity.findViewById(R.id.orderContentTitle) != null && title.equals(text(R.id.orderContentTitle)));
    }

    private NavController inner() {
        // The controller comes from the current fragment, so navigation happens in the nav host
        // that holds that screen.
        return NavHostFragment.findNavController(activity.getCurrentFragment());
    }

    private void open(int destination, String key, int value) {
        Bundle args = new Bundle();
        args.putInt(key, value);
        inner().navigate(destination, args);
        idle();
    }

    @Test
    public void anOfferIsAcceptedWithArrivalMinutesAndItsOrderFollowsTheDispatcherUntilCancelled() throws Exception {
        server.send("ORDJSON;{\"id\":77,\"cost\":350,\"comment\":\"Two bags\",\"client\":{\"name\":\"Ivan\"},"
                + "\"source\":{\"street\":\"Lenina 5\",\"latitude\":55.76,\"longitude\":37.62},\"destination\":{\"street\":\"Mira 1\"}}");
        waitForScreen(OrderAskFragment.class);
        assertEquals("Order #77\nPrice: 350 ₽\nClient: Ivan\nComment: Two bags", text(R.id.orderDetailsInfo));
        TextRouteView route = activity.findViewById(R.id.orderDetailsRoute);
        assertEquals("Mira 1", route.getOrder().getDestination().getStreet());
        // The fix is at latitude 55.75 and the pick-up at 55.76; that 0.01 degree of latitude
        // comes to about 1.11 km.
        assertEquals("1.11km", text(R.id.orderAskDistance));
        // The countdown must show 10 to 15 seconds left when it is read.
        assertTrue(text(R.id.orderAskTimer).matches("00:1[0-5]"));
        assertEquals(View.GONE, activity.findViewById(R.id.acceptPreOrderButton).getVisibility());
        // the navigation app gets the pick-up point
        shadowOf(activity).clearNextStartedActivities();
        tap(R.id.startNavigatorButton);
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("geo", navigation.getScheme());
        // The geo URI's part reads "lat,lon?...", so splitting on a comma or a question mark
        // leaves the latitude and longitude in fields 0 and 1.
        String[] point = navigation.getData().getSchemeSpecificPart().split("[,?]");
        assertEquals(55.76, Double.parseDouble(point[0]), 1e-5);
        assertEquals(37.62, Double.parseDouble(point[1]), 1e-5);

        // timeButton2 stands for 5 minutes, which leads to $CFRM;77;5.
        tap(R.id.timeButton2);
        confirm("Arrive in 5 min?");
        server.await("$CFRM;77;5");
        waitForContent("Order taken");
        server.send("ORDST;77;11");
        // Status 11 moves the order screen to "Waiting for the client", and later status 4 gives
        // "On the way".
        waitForContent("Waiting for the client");

        // my orders: the current page lists it, and a tap opens it
        activity.onBackPressed();
        idle();
        tap(R.id.mainMenuAssignedOrdersButton);
        ListView list = activity.findViewById(R.id.assignedOrdersList);
        // A row reads "#id pick-up. destination".
        assertEquals("#77 Lenina 5. Mira 1", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        waitForContent("Waiting for the client");
        // the current order, as -1 asks
        open(R.id.orderFragment, "orderId", -1);
        waitForContent("Waiting for the client");
        server.send("ORDST;77;95");
        // both order screens close, back to my orders
        waitFor(() -> "The order was cancelled".equals(ShadowToast.getTextOfLatestToast())
                && activity.getCurrentFragment() instanceof AssignedOrdersFragment);
    }

    @Test
    public void thePanelsLinesOpenTheTakenOrderWhichTheScreenFollowsAndAnOfferBesideIt() throws Exception {
        server.send("ORDJSON;{\"id\":77}");
        waitForScreen(OrderAskFragment.class);
        // The active order line stays hidden until an order has been taken.
        assertEquals(View.GONE, activity.findViewById(R.id.activeOrderText).getVisibility());
        tap(R.id.timeButton2);
        confirm("Arrive in 5 min?");
        waitForContent("Order taken");
        activity.onBackPressed();
        waitFor(() -> text(R.id.activeOrderText).equals("Current order #77, status 2")
                && activity.findViewById(R.id.activeOrderText).getVisibility() == View.VISIBLE);
        tap(R.id.activeOrderText);
        waitForContent("Order taken");
        assertEquals(77, activity.getCurrentFragment().requireArguments().getInt("orderId"));
        server.send("ORDST;77;11");
        waitForContent("Waiting for the client");
        server.send("ORDST;77;4");
        waitForContent("On the way");

        server.send("ORDONRUNJSON;{\"id\":78}");
        // An offer that arrives during a trip shows up as an in-app notification instead of taking
        // over the screen.
        waitFor(() -> text(R.id.inAppNotificationsText).startsWith("Order #78"));
        tap(R.id.inAppNotificationsText);
        waitForScreen(OrderAskFragment.class);
        // An offer opened from the notification uses mode 2.
        assertEquals(2, activity.getCurrentFragment().requireArguments().getInt("mode"));
        tap(R.id.timeButton2);
        confirm("Arrive in 5 min?");
        server.await("$CFRM;78;5");
    }

    @Test
    public void anOfferIsRefusedOrLeftToRunOut() throws Exception {
        server.send("ORDJSON;{\"id\":78}");
        waitForScreen(OrderAskFragment.class);
        tap(R.id.rejectButton);
        confirm("Refuse the order?");
        server.await("$RJCT;78");
        waitForScreen(MainMenuFragment.class);

        // A shorter selection timeout lets offer 79 run out on its own; the app then refuses it
        // with $RJCT.
        App.getDefaultPreferences().edit().putString("timeselect_timeout", "2").commit();
        server.send("ORDJSON;{\"id\":79}");
        waitForScreen(OrderAskFragment.class);
        waitForScreen(MainMenuFragment.class);
        server.await("$RJCT;79");
    }

    @Test
    public void preOrdersAreTakenAndConfirmedWithTheirOwnButtons() throws Exception {
        server.send("RO;81;2030-01-01 10:00:00;0;3;Lenina 5;Mira 1;Ivan;Two bags;2;VIP;A regular client");
        tap(R.id.mainMenuAssignedOrdersButton);
        tap(R.id.assignedOrdersPreOrdersButton);
        ListView list = activity.findViewById(R.id.assignedOrdersList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("#81 2030-01-01 10:00:00 Lenina 5. Mira 1", list.getAdapter().getItem(0));

        // still offered: a tap opens the offer screen to take it
        list.performItemClick(null, 0, 0);
        waitForScreen(OrderAskFragment.class);
        // An offered pre-order opens in mode 3, which hides the time buttons and shows the accept
        // button for pre-orders.
        assertEquals(3, activity.getCurrentFragment().requireArguments().getInt("mode"));
        assertEquals(View.GONE, activity.findViewById(R.id.orderAskTimeButtonsContainer).getVisibility());
        tap(R.id.acceptPreOrderButton);
        confirm("Take the order?");
        // Taking a pre-order sends $CFRM with an empty minutes field.
        server.await("$CFRM;81;");
        waitForContent("Order taken");

        // CFRMRESORD from the server brings back the offer screen with its confirm button; tapping
        // it echoes the request back.
        server.send("CFRMRESORD;81");
        waitFor(() -> activity.getCurrentFragment() instanceof OrderAskFragment
                && activity.findViewById(R.id.acceptPreOrderConfirmButton).getVisibility() == View.VISIBLE);
        tap(R.id.acceptPreOrderConfirmButton);
        server.await("$CFRMRESORD;81");
    }

    @Test
    public void freeOrdersShowTheDispatchersListNearestFirst() throws Exception {
        tap(R.id.mainMenuFreeOrdersButton);
        // Orders are separated by ";" and their fields by "|". Order 8 at 55.76 is nearer to the
        // fix than order 7 at 55.80, so it comes first, at 1.11 km.
        server.send("NFORDS;7|3|300|Lenina 1|Mira 2|fast|Ivan|55.80|37.62;8|3|500|Gagarina 5|||Petr|55.76|37.62");
        ListView list = activity.findViewById(R.id.freeOrdersList);
        waitFor(() -> list.getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Gagarina 5", ((TextView) row.findViewById(R.id.freeOrderItemSrc)).getText().toString());
        assertEquals("1.11km", ((TextView) row.findViewById(R.id.freeOrderItemDistance)).getText().toString());
    }
}
