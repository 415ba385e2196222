package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client305_MVGroupTechnologics.model.SkatCommand;

/**
 * Receives each server command that the service's own handling passes on (the chat commands).
 */
public interface SkatCommandCallback extends IInterface {
    void onCommand(SkatCommand command) throws RemoteException;

    abstract class SkatCommandCallbackStub extends Binder implements SkatCommandCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
