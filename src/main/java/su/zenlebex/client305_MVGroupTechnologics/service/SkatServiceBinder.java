/*
 * Declares the calls the screens make on the service: subscribing to state events, logging in and
 * out, adding and removing the three kinds of listeners, reading profiles, regions, orders and the
 * last location, and answering orders. Stub ties an object to this interface under one descriptor.
 * Its constructor attaches the object, and asInterface finds that object again from the IBinder
 * the service hands out.
 */
package su.zenlebex.client305_MVGroupTechnologics.service;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.List;
import java.util.Map;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.PendingOrder;

/**
 * What the screens ask of the service through its binder. The service runs in the app's own
 * process, so the binder is the service's own object (CallbackHandler) and no call is marshalled.
 */
public interface SkatServiceBinder extends IInterface {
    /** Subscribes a receiver to a state event of the service; returns the subscription's id. */
    long subscribe(String event, int code, ResultReceiver receiver) throws RemoteException;

    /**
     * Ends a subscription, given the id that subscribe returned for the same event and code.
     */
    void unsubscribe(String event, int code, long id) throws RemoteException;

    void login(String login, String password) throws RemoteException;

    void requestLogin() throws RemoteException;

    void exit() throws RemoteException;

    void resendStatus() throws RemoteException;

    void declineTaximeterStart() throws RemoteException;

    void setSound(boolean enabled) throws RemoteException;

    void sendPacket(String packet) throws RemoteException;

    void addStatusListener(StatusCallback callback) throws RemoteException;

    void removeStatusListener(StatusCallback callback) throws RemoteException;

    void addOrderListener(SkatOrderCallback callback) throws RemoteException;

    void removeOrderListener(SkatOrderCallback callback) throws RemoteException;

    void addFreeOrdersListener(FreeOrdersCallback callback) throws RemoteException;

    void removeFreeOrdersListener(FreeOrdersCallback callback) throws RemoteException;

    void reloadProfile() throws RemoteException;

    List<String> getProfiles() throws RemoteException;

    void setProfile(int profileId) throws RemoteException;

    void clearSessionOffer() throws RemoteException;

    Order getCurrentOrder() throws RemoteException;

    Order getOrderById(int orderId) throws RemoteException;

    PendingOrder takePendingOrder(int orderId) throws RemoteException;

    Map<Integer, RegionInfo> getRegions() throws RemoteException;

    Location getLastLocation() throws RemoteException;

    void acceptActiveOrder(int minutes) throws RemoteException;

    void acceptOrder(int orderId, int minutes) throws RemoteException;

    void acceptWithLastMinutes(int orderId) throws RemoteException;

    void declineOrder(int orderId) throws RemoteException;

    void dropOrder(int orderId) throws RemoteException;

    void confirmPreOrder(int orderId) throws RemoteException;

    void startTrip(int orderId) throws RemoteException;

    abstract class Stub extends Binder implements SkatServiceBinder {
        /**
         * attachInterface and queryLocalInterface both use this string, so the two must match or
         * asInterface returns null.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client305_MVGroupTechnologics.service.SkatServiceBinder";

        public Stub() {
            // Registers this object under DESCRIPTOR. Without this step, queryLocalInterface finds
            // nothing and asInterface returns null even for the service's own binder.
            attachInterface(this, DESCRIPTOR);
        }

        public static SkatServiceBinder asInterface(IBinder binder) {
            // A null binder gives null. queryLocalInterface returns the attached object only when
            // it lives in this process; for a binder from another process it returns null, since
            // Stub builds no proxy.
            return binder == null ? null : (SkatServiceBinder) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
