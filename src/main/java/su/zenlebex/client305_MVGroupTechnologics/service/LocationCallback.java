package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.RemoteException;

/**
 * The listeners of the driver's position (balanceListeners): each fix (bearing -1 when unknown)
 * and the location state.
 */
public interface LocationCallback extends StatusListener {
    void onLocationUpdate(double latitude, double longitude, float bearing, float speed, float accuracy) throws RemoteException;
}
