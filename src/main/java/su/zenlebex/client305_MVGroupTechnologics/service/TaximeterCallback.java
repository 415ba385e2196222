/*
 * Carries the taximeter's events to a listener: the order it runs for, the final result of an
 * order, and the running figures keyed by order id.
 */
package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.TaximeterData;
import su.zenlebex.client305_MVGroupTechnologics.rentanex.RentanexResult;

/**
 * The taximeter's order, result and running figures (each second while it runs).
 */
public interface TaximeterCallback extends IInterface {
    void onTaximeterOrder(Order order) throws RemoteException;

    /**
     * Pairs the finished order with its RentanexResult.
     */
    void onTaximeterResult(Order order, RentanexResult result) throws RemoteException;

    void onTaximeterData(Integer orderId, TaximeterData data) throws RemoteException;
}
