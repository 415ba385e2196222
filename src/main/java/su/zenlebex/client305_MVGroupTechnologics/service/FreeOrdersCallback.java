package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client305_MVGroupTechnologics.model.FreeOrder;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * The listeners of the order lists (freeOrderCallbacks): the free orders (NFORDS; an empty list
 * after an error) and the driver's own orders.
 */
public interface FreeOrdersCallback extends SkatOrdersCallback {
    void onFreeOrders(List<FreeOrder> orders) throws RemoteException;

    /** A screen's listener: it overrides the lists it shows. */
    abstract class Stub extends Binder implements FreeOrdersCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onFreeOrders(List<FreeOrder> orders) {
        }

        @Override
        public void onOrdersLoaded(List<Order> orders) {
        }

        @Override
        public void onOrdersChanged(List<Order> orders) {
        }
    }
}
