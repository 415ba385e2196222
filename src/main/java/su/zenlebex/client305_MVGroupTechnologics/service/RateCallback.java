/*
 * Tells a listener that the taximeter's rate changed, with a state number beside the new rate.
 */
package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client305_MVGroupTechnologics.model.Rate;

/**
 * The taximeter's rate changed.
 */
public interface RateCallback extends IInterface {
    void onRateChanged(int state, Rate rate) throws RemoteException;
}
