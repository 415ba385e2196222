package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client305_MVGroupTechnologics.model.FreeOrder;

/**
 * The listeners of the order lists (freeOrderCallbacks): the free orders (NFORDS; an empty list
 * after an error) and the driver's own orders.
 */
public interface FreeOrdersCallback extends SkatOrdersCallback {
    void onFreeOrders(List<FreeOrder> orders) throws RemoteException;
}
