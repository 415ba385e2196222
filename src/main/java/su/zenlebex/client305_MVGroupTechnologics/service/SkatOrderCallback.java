package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * An order screen's listener (registered with the binder's addOrderListener on the service's
 * orderIdCallbacks): the order's id changed from the first number to the second, or the order
 * changed.
 */
public interface SkatOrderCallback extends OrderDispatcherListener {
    void onOrderRenumbered(int oldId, int newId) throws RemoteException;

    void onOrderUpdated(Order order) throws RemoteException;

    abstract class Stub extends Binder implements SkatOrderCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onOrderIdChanged(Integer oldId, int newId) throws RemoteException {
            onOrderRenumbered(oldId, newId);
        }
    }
}
