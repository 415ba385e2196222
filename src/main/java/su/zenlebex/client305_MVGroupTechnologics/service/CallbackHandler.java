package su.zenlebex.client305_MVGroupTechnologics.service;

import android.location.Location;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import skat.connection.SkatClient;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.PendingOrder;
import su.zenlebex.client305_MVGroupTechnologics.model.Profile;

/**
 * The service's binder: each call of the screens, and of the service itself, does its work on the
 * service. The driver's answers to an offer go to the server as $CFRM (accept, with the arrival
 * minutes), $RJCT (decline), $CFRMRESORD (a pre-order confirmed) and UNBINDORD (a pre-order given
 * up); the trip start as $ORDST with status 4.
 */
public class CallbackHandler extends SkatServiceBinder.Stub {
    private final SkatService service;

    public CallbackHandler(SkatService service) {
        this.service = service;
    }

    @Override
    public long subscribe(String event, int code, ResultReceiver receiver) {
        return service.broadcaster.requestMessage(event, code, receiver);
    }

    @Override
    public void unsubscribe(String event, int code, long id) {
        service.broadcaster.removeRequest(event, code, id);
    }

    /**
     * Stores the login and password typed in the login dialog and logs in with them: connecting
     * (again, on a connection that is there) logs in.
     */
    @Override
    public void login(String login, String password) throws RemoteException {
        service.preferences.edit().putString("login", login).putString("password", password).commit();
        SkatClient connection = service.connection;
        if (connection != null)
            connection.setCredentials(login, password);
        service.connect();
    }

    /**
     * Asks the status listeners for a login while the service waits for one (asklogin) and has no
     * session.
     */
    @Override
    public void requestLogin() {
        if (!service.preferences.getBoolean("asklogin", false) || service.connectionState >= 2)
            return;
        for (StatusCallback callback : (ArrayList<StatusCallback>) service.orderListeners.getBroadcastItems()) {
            try {
                callback.onLoginRequested();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        service.orderListeners.finishBroadcast();
    }

    /**
     * The app exits: the service says goodbye to the server and leaves the foreground.
     */
    @Override
    public void exit() {
        service.shutdown();
    }

    /**
     * Sends the status listeners the connection state and the orders' alert again.
     */
    @Override
    public void resendStatus() {
        service.setState(service.connectionState);
        service.notifyStatusListeners();
    }

    /**
     * The driver said no to starting the taximeter: the prompt goes.
     */
    @Override
    public void declineTaximeterStart() {
        service.taximeterNotStartedNotificator.cancel();
    }

    @Override
    public void setSound(boolean enabled) {
        service.soundEnabled = enabled;
    }

    @Override
    public void sendPacket(String packet) {
        service.sendMessage(packet);
    }

    /**
     * Registers the listener and offers it the first offer that came while none was registered.
     */
    @Override
    public void addStatusListener(StatusCallback callback) {
        service.orderListeners.callbacks.register(callback);
        PendingOrder pending = service.pollPendingOrder();
        if (pending != null)
            service.notifyOrderAccepted(pending.getOrder(), pending.getMode(), pending.getTimeoutTimestamp());
    }

    @Override
    public void removeStatusListener(StatusCallback callback) {
        service.orderListeners.callbacks.unregister(callback);
    }

    @Override
    public void addOrderListener(SkatOrderCallback callback) {
        service.orderIdCallbacks.callbacks.register(callback);
    }

    @Override
    public void removeOrderListener(SkatOrderCallback callback) {
        service.orderIdCallbacks.callbacks.unregister(callback);
    }

    @Override
    public void addFreeOrdersListener(FreeOrdersCallback callback) {
        service.freeOrderCallbacks.callbacks.register(callback);
    }

    @Override
    public void removeFreeOrdersListener(FreeOrdersCallback callback) {
        service.freeOrderCallbacks.callbacks.unregister(callback);
    }

    /**
     * Broadcasts the active profile again and proposes the nearest one.
     */
    @Override
    public void reloadProfile() {
        service.broadcastState();
    }

    /**
     * The profiles as JSON, nearest first.
     */
    @Override
    public List<String> getProfiles() {
        List<String> profiles = new ArrayList<>();
        for (Object profile : service.getSortedProfiles()) {
            profiles.add(((Profile) profile).toJson().toString());
        }
        return profiles;
    }

    @Override
    public void setProfile(int profileId) {
        service.setProfile(profileId);
    }

    /**
     * The session offer is being shown: the service forgets it.
     */
    @Override
    public void clearSessionOffer() {
        service.clearSessionOffer();
    }

    @Override
    public Order getCurrentOrder() {
        return service.orderState.order;
    }

    @Override
    public Order getOrderById(int orderId) {
        Order order = service.orderState.order;
        if (order != null && order.getId() == orderId)
            return order;
        return service.database.orders.findOrderById(orderId);
    }

    /**
     * The offer is on the screen: it leaves the waiting list.
     */
    @Override
    public PendingOrder takePendingOrder(int orderId) {
        return service.removePendingOrder(orderId);
    }

    @Override
    public Map<Integer, RegionInfo> getRegions() {
        synchronized (service.regions) {
            return new LinkedHashMap<>(service.regions);
        }
    }

    @Override
    public Location getLastLocation() {
        return service.lastLocation;
    }

    @Override
    public void acceptActiveOrder(int minutes) {
        Order order = service.orderState.order;
        if (order != null)
            accept(order.getId(), minutes);
    }

    @Override
    public void acceptOrder(int orderId, int minutes) {
        accept(orderId, minutes);
    }

    @Override
    public void acceptWithLastMinutes(int orderId) {
        accept(orderId, service.confirmedTimeMinutes);
    }

    /**
     * Declines an offered order: the server is told, and the order goes.
     */
    @Override
    public void declineOrder(int orderId) {
        service.removePendingOrder(orderId);
        service.sendMessage("$RJCT;" + orderId);
        service.finishOrder(orderId, false, 95);
    }

    /**
     * Gives up a pre-order.
     */
    @Override
    public void dropOrder(int orderId) {
        service.removePendingOrder(orderId);
        service.unbindOrder(orderId);
        service.reloadOrders();
    }

    /**
     * Confirms a pre-order.
     */
    @Override
    public void confirmPreOrder(int orderId) {
        service.removePendingOrder(orderId);
        service.sendMessage("$CFRMRESORD;" + orderId);
    }

    /**
     * Starts the trip of the active order: status 4 (which calls here again), the server told, the
     * taximeter counting.
     */
    @Override
    public void startTrip(int orderId) {
        synchronized (service.orderState) {
            Order order = service.orderState.order;
            if (order == null || order.getId() != orderId)
                return;
            if (!Integer.valueOf(4).equals(service.orderStatus)) {
                service.setOrderStatus(4);
                return;
            }
            service.sendMessage("$ORDST;" + orderId + ";4" + coordinates());
            service.taximeter.start(order, false);
            service.taximeterNotStartedNotificator.cancel();
        }
    }

    /**
     * Accepts an order with the minutes to arrive; it is marked accepted (status 2) until the
     * server confirms it.
     */
    private void accept(int orderId, int minutes) {
        service.confirmedTimeMinutes = minutes;
        service.removePendingOrder(orderId);
        service.sendMessage("$CFRM;" + orderId + ";" + minutes + coordinates());
        synchronized (service.orderState) {
            Order active = service.orderState.order;
            if (active != null && active.getId() == orderId) {
                active.setAccepted(true);
                service.setOrderStatus(2);
                return;
            }
        }
        Order order = service.database.orders.findOrderById(orderId);
        if (order != null) {
            order.setAccepted(true);
            order.setStatus(2);
            service.updateOrder(order);
        }
    }

    /** ";longitude;latitude" of the last fix, or nothing without one. */
    private String coordinates() {
        Location location = service.lastLocation;
        return location == null ? "" : ";" + location.getLongitude() + ";" + location.getLatitude();
    }
}
