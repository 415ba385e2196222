package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * Regions and the driver's queue: counts of drivers and free orders per region (RGN, Q, F), the
 * queue position (POS, UNREG), a new order in a region (NO) and the regions after a profile change.
 */
public interface RegionsCallback extends IInterface {
    void onRegionCounts(int regionId, Integer drivers, Integer freeOrders) throws RemoteException;

    void onPosition(Integer regionId, Integer position) throws RemoteException;

    void onUnregistered() throws RemoteException;

    void onNewOrder(int regionId) throws RemoteException;

    void onDriverCount(int regionId, int drivers) throws RemoteException;

    void onFreeOrderCount(int regionId, int freeOrders) throws RemoteException;

    void onRegionsReceived(Map<Integer, RegionInfo> regions) throws RemoteException;
}
