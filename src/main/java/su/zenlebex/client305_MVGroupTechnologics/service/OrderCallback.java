package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * An order changed (saved, given a status or removed); sent to the status listeners.
 */
public interface OrderCallback extends IInterface {
    void onOrderChanged(Order order) throws RemoteException;
}
