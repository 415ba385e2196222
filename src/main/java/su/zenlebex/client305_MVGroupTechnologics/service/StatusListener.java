package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The location state: whether fixes come in, and the satellites used in the fix and in view.
 */
public interface StatusListener extends IInterface {
    void onLocationStatus(boolean active, int usedInFix, int inView) throws RemoteException;
}
