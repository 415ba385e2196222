/*
 * Carries the server's answers about a promised payment to a listener: a failure or a denial with
 * the server's message, a success, or the terms on which one is allowed.
 */
package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The answers about a promised payment (PROMISEDPAYMENT, PROMISEDPAYMENTALLOWED).
 */
public interface PromisedPaymentsCallback extends IInterface {
    void onPromisedPaymentFailed(String message) throws RemoteException;

    void onPromisedPaymentSucceeded() throws RemoteException;

    void onPromisedPaymentDenied(String message) throws RemoteException;

    /**
     * All of the allowance figures and flags come in this one call.
     */
    void onPromisedPaymentAllowed(double balance, double amount, boolean hasAmount, boolean promised, double fee,
            boolean blocked, boolean hasOrders) throws RemoteException;
}
