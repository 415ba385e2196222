/*
 * Keeps the remote event subscriptions made by one screen in one place. Each subscribe wraps a
 * callback in an EventReceiver that runs on the main thread, registers it with the service, and
 * stores the id the service returns, keyed by that receiver. unregisterAll sends an unsubscribe
 * for each stored id. setService must be called first: while the service is null, subscribe does
 * nothing and nothing is queued.
 */
package su.zenlebex.client305_MVGroupTechnologics.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import su.zenlebex.client305_MVGroupTechnologics.service.SkatServiceBinder;

/**
 * Менеджер подписки на события. Обеспечивает подписку и отписку из единого места,
 * что позволяет автоматом отключать подписки для зависшей в стеке активити
 */
public class EventManager {
    SkatServiceBinder service;
    /**
     * Maps each registered receiver to the subscription id the service returned; that id is needed
     * again to unsubscribe.
     */
    HashMap<EventReceiver, Long> receivers = new HashMap<>();

    public EventManager(Context c) {
        context = c;
    }

    Context context;

    private void registerReceiver(EventReceiver eventReceiver) {
        if (service == null) {
            return;
        }
        try {
            long id = service.subscribe(eventReceiver.getEventName(), eventReceiver.getEventCode(), eventReceiver);
            receivers.put(eventReceiver, id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void unregisterRemote(String eventName, int eventCode, long messageId) {
        if (service == null) {
            return;
        }

        try {
            service.unsubscribe(eventName, eventCode, messageId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void subscribe(String eventName, int eventCode, EventReceiver.Callback callback) {
        // The main-looper Handler makes ResultReceiver deliver each result on the UI thread.
        EventReceiver eventReceiver = new EventReceiver(new Handler(Looper.getMainLooper()));
        eventReceiver.setEventName(eventName);
        eventReceiver.setEventCode(eventCode);
        eventReceiver.setCallback(callback);
        registerReceiver(eventReceiver);
    }

    /**
     * Leaves the map filled; clear() empties it after calling this.
     */
    public void unregisterAll() {
        if (service == null) {
            return;
        }
        for (Map.Entry<EventReceiver, Long> pair : receivers.entrySet()) {
            unregisterRemote(pair.getKey().getEventName(), pair.getKey().getEventCode(), pair.getValue());
        }
    }


    public void setService(SkatServiceBinder service) {
        this.service = service;
    }

    /**
     * Does nothing while the service is null, so the stored receivers stay in the map until a
     * later call.
     */
    public void clear() {
        if (service == null) {
            return;
        }
        unregisterAll();
        receivers.clear();
    }
}
