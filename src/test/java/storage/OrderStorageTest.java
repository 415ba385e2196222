/*
 * Tests OrderStorage, reached through DatabaseHelper.orders. It checks which stored orders each
 * query selects and in what order, how an update merges into a stored order, that stored orders
 * survive reopening the database, and that a package-replaced broadcast for this app empties the
 * table. openEmpty clears the database before each test. save sets the record's flags and times
 * directly before storing, so each case fixes exactly the fields the queries read.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import entities.OrderRecord;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

@RunWith(RobolectricTestRunner.class)
public class OrderStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OrderStorage orders;

    @Before
    public void openEmpty() {
        DatabaseHelper database = new DatabaseHelper(app);
        database.clearAll();
        orders = database.orders;
    }

    /** Saves an order with the given id, status and flags ("active", "ready", "sent", "cancelled"), order time and registration time. */
    private Order save(int id, Integer status, String flags, int time, Integer registered) throws Exception {
        Order order = new Order(new JSONObject("{\"id\":" + id + ",\"status\":" + status + "}"));
        OrderRecord record = order.data;
        // validationId follows the status number that is passed in.
        record.validationId = status;
        record.active = flags.contains("active");
        record.ready = flags.contains("ready");
        record.sent = flags.contains("sent");
        record.cancelled = flags.contains("cancelled");
        // Times are given in seconds and turned into milliseconds for Date. A null registration
        // time leaves dateR null.
        record.dateT = new Date(time * 1000L);
        record.dateR = registered != null ? new Date(registered * 1000L) : null;
        return orders.updateOrder(order);
    }

    private static List<Integer> ids(List records) {
        List<Integer> ids = new ArrayList<>();
        for (Object record : records)
            ids.add(((OrderRecord) record).id);
        return ids;
    }

    /**
     * Order 7 is stored, then given code -3 and the independent flag, and saved again through save
     * on its record.
     */
    private void saveSeveral() throws Exception {
        save(1, 4, "active ready", 10, null);
        save(2, 2, "ready", 20, null);
        save(3, 5, "ready", 5, null);
        save(4, 2, "ready sent", 30, null);
        save(5, 2, "ready cancelled", 40, 100);
        save(6, 50, "", 50, 200);
        save(8, 50, "", 60, 300);
        Order seven = save(7, 2, "", 70, null);
        seven.data.code = -3;
        seven.data.independent = true;
        orders.save(seven.data);
    }

    @Test
    public void queriesSelectAndSortByTheFlags() throws Exception {
        saveSeveral();

        assertEquals(Integer.valueOf(1), orders.findActiveOrder().getId());
        // Ready orders are sorted by order time, earliest first: 3 (5), 1 (10), 2 (20), 4 (30), 5
        // (40).
        assertEquals(Arrays.asList(3, 1, 2, 4, 5), ids(orders.getReadyOrders()));
        // Orders 6 and 8 have status 50 and no flags. 8 comes first, and it is later than 6 in
        // both order time and registration time.
        assertEquals(Arrays.asList(8, 6), ids(orders.getScheduledOrders()));
        // Pending is the ready list without the active order 1.
        assertEquals(Arrays.asList(3, 2, 4, 5), ids(orders.getPendingOrders()));
        // 3 is older, but its status is an offer not yet taken
        assertEquals(Integer.valueOf(2), orders.findNextConfirmedOrder().getId());
        assertEquals(Integer.valueOf(2), orders.findOrderById(2).getId());
        // Looking up id -3 also finds order 7 through its code.
        assertEquals(Integer.valueOf(7), orders.findOrderById(-3).getId());
        assertEquals(Integer.valueOf(7), orders.findOrderByCode(-3).getId());
        assertNull(orders.findOrderById(99));
        assertEquals(Arrays.asList(4), ids(orders.getSentOrders()));
        assertEquals(Arrays.asList(5), ids(orders.getCancelledOrders()));
        // Unsent also drops the sent order 4 and the cancelled order 5.
        assertEquals(Arrays.asList(3, 2), ids(orders.getUnsentOrders()));

        orders.removeSent();
        orders.removeCancelled();
        // Once the sent and cancelled rows are removed, the ready list holds 3, 1, 2.
        assertEquals(Arrays.asList(3, 1, 2), ids(orders.getReadyOrders()));
        // clearUnregistered removes order 7 but leaves 3, 1 and 2.
        orders.clearUnregistered();
        assertNull(orders.findOrderByCode(-3));
        assertEquals(Arrays.asList(3, 1, 2), ids(orders.getReadyOrders()));
        orders.removeById(1);
        // Removing order 1 leaves no active order.
        assertNull(orders.findActiveOrder());
    }

    @Test
    public void cancelledOrdersWithoutARegistrationTimeComeLast() throws Exception {
        save(1, 2, "ready cancelled", 10, 100);
        save(2, 2, "ready cancelled", 20, null);
        save(3, 2, "ready cancelled", 30, 300);

        // Cancelled orders are sorted by registration time, latest first: 3 (300), then 1 (100),
        // then 2 (none).
        assertEquals(Arrays.asList(3, 1, 2), ids(orders.getCancelledOrders()));
    }

    @Test
    public void anUpdateMergesOntoTheStoredOrderAndItsFlagsFollow() throws Exception {
        // accepted:true marks the stored record as ready.
        orders.updateOrder(new Order(new JSONObject("{\"id\":2,\"status\":2,\"accepted\":true}")));
        assertTrue(orders.findOrderById(2).data.ready);
        // The second update carries only a new status and a cost. The stored order gains the cost
        // and keeps accepted, validationId becomes 100, and ready is cleared.
        orders.updateOrder(new Order(new JSONObject("{\"id\":2,\"status\":100,\"cost\":300}")));

        Order stored = orders.findOrderById(2);
        assertEquals(300, stored.getValues().getInt("cost"));
        assertTrue(stored.isAccepted());
        assertEquals(Integer.valueOf(100), stored.data.validationId);
        assertFalse(stored.data.ready);
    }

    @Test
    public void storedOrdersOutliveTheDatabaseBeingOpenedAgain() throws Exception {
        save(2, 2, "ready", 20, null);

        // A fresh DatabaseHelper reads the same stored row.
        Order stored = new DatabaseHelper(app).orders.findOrderById(2);
        assertEquals(2, stored.getValues().getInt("status"));
        assertEquals(Arrays.asList(2), ids(new DatabaseHelper(app).orders.getPendingOrders()));
    }

    @Test
    public void anUpdateOfTheAppClearsTheDatabase() throws Exception {
        DatabaseHelper database = DatabaseHelper.getInstance(app);
        database.orders.updateOrder(new Order(new JSONObject("{\"id\":2}")));

        // A replace for another package leaves the row, while one for this app empties the table.
        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertEquals(1, database.orders.getAll().size());

        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertTrue(database.orders.getAll().isEmpty());
    }

    /** Hands the intent to each receiver the manifest names for it, as the system does. */
    private void deliver(Intent intent) throws Exception {
        // Exactly one manifest receiver must match. It is created by reflection through its
        // no-argument constructor, and onReceive is called directly.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }
}
