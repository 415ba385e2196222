/*
 * Serializes broadcasts over a RemoteCallbackList, which allows only one open broadcast at a time.
 * getBroadcastItems takes a lock with a one-second timeout, begins the broadcast and returns its
 * callbacks while still holding the lock. finishBroadcast, called on the same thread, closes the
 * broadcast and releases the lock. If the lock is not obtained, the list is empty and
 * finishBroadcast does nothing.
 */
package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.RemoteCallbackList;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import app.ui.Logger;

public class BroadcastManager {

    public RemoteCallbackList callbacks = new RemoteCallbackList();

    private final ReentrantLock lock = new ReentrantLock();

    private int startBroadcast() {
        if (tryLockBroadcast()) {
            try {
                return callbacks.beginBroadcast();
            } catch (Exception e) {
                // If this thread already has a broadcast open, the reentrant lock is taken again
                // and beginBroadcast throws; the two calls below then close that earlier broadcast
                // and drop both lock holds, so an empty list results.
                e.printStackTrace();
                Logger.error("SkatBroadcast", "Broadcast already active");
                finishBroadcast();
                unlockBroadcast();
                return 0;
            }
        } else {
            Logger.info("SkatBroadcast", "Ignoring locked broadcast");
            return 0;
        }
    }

    private boolean tryLockBroadcast() {
        boolean locked = false;
        try {
            locked = lock.tryLock(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the lock is reported as not taken.
            Thread.currentThread().interrupt();
        }
        if (!locked) {
            new Exception("Can not lock broadcast").printStackTrace();
        }
        return locked;
    }

    private void unlockBroadcast() {
        try {
            lock.unlock();
        } catch (IllegalMonitorStateException e) {
        } catch (Exception e) {
            Logger.error("SkatBroadcast", "Unlock broadcast failed");
        }
    }

    /**
     * Releases the lock in every case, even when finishing the broadcast fails. A thread that does
     * not hold the lock (its start failed) leaves another thread's broadcast open.
     */
    public void finishBroadcast() {
        if (!lock.isHeldByCurrentThread()) {
            return;
        }
        try {
            callbacks.finishBroadcast();
        } catch (IllegalStateException e) {
            Logger.error("SkatBroadcast", "Broadcast finish failed");
            e.printStackTrace();
        } finally {
            unlockBroadcast();
        }
    }

    // Leaves the broadcast open; the caller has to call finishBroadcast().
    public ArrayList getBroadcastItems() {
        int count = startBroadcast();
        ArrayList list = new ArrayList();
        for(int i = 0;i < count;i++) {
            try {
                list.add(callbacks.getBroadcastItem(i));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

}
