package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * The status listeners (orderListeners, registered with the binder's addStatusListener): the
 * connection state, the order offered, the pre-order count, alerts, the location state, the
 * paid-session offers, the profile proposal and the login request, with the service-state and
 * order-change events that go to the same list.
 */
public interface StatusCallback extends ServiceStateCallback, OrderCallback {
    /** An order offered (mode 1) or asked again, and the time its answer is due (ms). */
    void onOrderUpdated(Order order, int mode, long orderTimeoutTimestamp) throws RemoteException;

    /** The connection state: 0 lost, 1 connecting, 2 session on the main server, 3 on the backup. */
    void onStatusCode(int code) throws RemoteException;

    void onReset() throws RemoteException;

    void onProgress(int progress) throws RemoteException;

    /** The count of pre-orders. */
    void onPreOrderCount(int count) throws RemoteException;

    /** A paid work session offered without terms. */
    void onSessionOffered(String text, double sum) throws RemoteException;

    /** A paid work session billed afterwards, with its billing time. */
    void onBilledSessionOffered(String text, double sum, String formattedExpiration) throws RemoteException;

    /** The driver's orders, pre-orders, whether there are any, and the next pre-order's address. */
    void onOrderCounts(int orders, int preOrders, boolean hasOrders, String nextAddress) throws RemoteException;

    /** The location state: fixes coming in, satellites used and in view. */
    void onGpsState(boolean enabled, int used, int inView) throws RemoteException;

    void onStarted() throws RemoteException;

    /** The service waits for a login (the login dialog). */
    void onLoginRequested() throws RemoteException;

    /** An order offered on the side (mode 2), or null when none is waiting any more. */
    void onSideOrderOffered(Order order, long orderEvaluationEndTimestamp) throws RemoteException;

    /** A prepaid work session offered for the given minutes. */
    void onPrepaidSessionOffered(String text, double sum, int days) throws RemoteException;

    /** A profile proposed by name, with its id. */
    void onProfileProposed(String name, int profileId) throws RemoteException;

    /**
     * The status panel's listener: the service-state and order-change events are not its own.
     */
    abstract class StatusCallbackStub extends Binder implements StatusCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onPrepaidTime(int prepaidTime) {
        }

        @Override
        public void onSettingsUpdated() {
        }

        @Override
        public void onOrderChanged(Order order) {
        }
    }
}
