package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The service's state changes sent to the status listeners (orderListeners): the prepaid time
 * (PREPAIDTIME) and the server's settings applied (SETTINGS).
 */
public interface ServiceStateCallback extends IInterface {
    void onPrepaidTime(int prepaidTime) throws RemoteException;

    void onSettingsUpdated() throws RemoteException;
}
