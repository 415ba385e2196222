package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * An order got a new id: the server registered a self-created order (DORD).
 */
public interface OrderDispatcherListener extends IInterface {
    void onOrderIdChanged(Integer oldId, int newId) throws RemoteException;
}
