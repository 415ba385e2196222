package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * The driver's stored orders: all of them (reloadOrders) or the ones that changed (loadOrders,
 * syncOrders).
 */
public interface SkatOrdersCallback extends IInterface {
    void onOrdersLoaded(List<Order> orders) throws RemoteException;

    void onOrdersChanged(List<Order> orders) throws RemoteException;
}
