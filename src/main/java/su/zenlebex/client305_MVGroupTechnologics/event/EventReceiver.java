/*
 * ResultReceiver that stands for one event subscription. It carries the event name and code it was
 * registered for and passes each result from the service to its callback.
 */
package su.zenlebex.client305_MVGroupTechnologics.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class EventReceiver extends ResultReceiver {
    private String eventName;
    private int eventCode;
    private Callback callback;

    public EventReceiver(Handler handler) {
        super(handler);
    }

    public int getEventCode() {
        return eventCode;
    }

    public Callback getCallback() {
        return callback;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventCode(int eventCode) {
        this.eventCode = eventCode;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Requires eventName to be set, since it calls eventName.equals; callbacks match only when
     * they are the same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EventReceiver) {
            EventReceiver other = (EventReceiver)obj;
            if (!eventName.equals(other.eventName)) return false;
            if (eventCode != other.eventCode) return false;
            if (getCallback() != other.getCallback()) return false;
            return true;
        }

        return false;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public interface Callback {
        void onResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive before a callback is set, or after it is set to null, are dropped.
        if (callback != null) {
            callback.onResult(resultCode, resultData);
        }
    }
}
