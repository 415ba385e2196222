package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The cars standing in a region (CARS).
 */
public interface RegionCarsCallback extends IInterface {
    void onCars(int regionId, List<String> cars) throws RemoteException;
}
