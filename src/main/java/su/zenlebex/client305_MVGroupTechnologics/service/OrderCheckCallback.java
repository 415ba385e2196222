package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The fiscal check of an order registered or refused (ORDERCHECK), with the check's data.
 */
public interface OrderCheckCallback extends IInterface {
    void onCheckRegistered(int requestId, String message, String checkData) throws RemoteException;

    void onCheckFailed(int requestId, String error, String checkData) throws RemoteException;
}
