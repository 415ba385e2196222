package notifications;

import android.app.Notification;

/**
 * One notification in the InAppNotificationList. Entries with the same id are equal, so a new
 * one replaces the old and an entry made from the id alone finds it.
 */
public class NotificationEntry {
    public final int id;
    public final Notification notification;

    public NotificationEntry(int id) {
        this(id, null);
    }

    public NotificationEntry(int id, Notification notification) {
        this.id = id;
        this.notification = notification;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NotificationEntry && ((NotificationEntry) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
