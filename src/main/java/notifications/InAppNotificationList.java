/*
 * Keeps in-app notifications in a list and sends the whole list to "NotifyManager" through the
 * MessageSender after each change. show adds or replaces an entry and, while enabled, sends it and
 * plays an alert; cancel removes one and sends; refreshAll resends. All list access runs under the
 * list's own monitor, which sendState takes again reentrantly.
 */
package notifications;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import app.common.SoundPlayer;

import app.ui.Logger;

import messaging.MessageSender;

public class InAppNotificationList {

    Context context;

    boolean enabled = true;

    MessageSender messageSender;

    /**
     * Entries are sent in insertion order, so the most recently shown entry is last.
     */
    final java.util.List<NotificationEntry> notifications = new ArrayList<>();
    SoundPlayer soundPlayer;

     public InAppNotificationList(Context context, MessageSender messageSender, SoundPlayer soundPlayer) {
         this.context = context;
         this.messageSender = messageSender;
         this.soundPlayer = soundPlayer;
     }

     private void onNotificationRemoved(int id) {
         sendState();
     }

     /**
      * Builds two parallel lists, so index i of the ids matches index i of the notifications; an
      * empty store still sends two empty lists.
      */
     private void sendState() {
         synchronized (notifications) {
             Bundle bundle = new Bundle();

             ArrayList<Integer> notificationsIds = new ArrayList<>();
             ArrayList<Notification> notificationsList = new ArrayList<>();
             for (NotificationEntry entry : notifications) {
                 notificationsIds.add(entry.id);
                 notificationsList.add(entry.notification);
             }
             bundle.putIntegerArrayList("notificationsIds", notificationsIds);
             bundle.putParcelableArrayList("notifications", notificationsList);
             messageSender.send("NotifyManager", 1, bundle, true);
         }
     }

     /**
      * Ignores its arguments; each call sends one full snapshot of the list.
      */
     private void notifyUpdate(int id, Notification notification) {
         sendState();
     }

     public void cancel(int id) {
        synchronized (notifications) {
            // The state is sent even when no entry had this id.
            notifications.remove(new NotificationEntry(id));
            onNotificationRemoved(id);
        }
    }

    public void refreshAll() {
        synchronized (notifications) {
            // Sends one snapshot per entry: three entries send three identical messages, and an
            // empty list sends nothing. The enabled flag is not checked here.
            for (NotificationEntry entry : notifications) {
                notifyUpdate(entry.id, entry.notification);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        refreshAll();
    }

    public int show(int id, Notification notification) {
        synchronized (notifications) {
            Logger.debug("NotifyManager", "show: "+id);

            NotificationEntry entry = new NotificationEntry(id, notification);
            // Removing before adding replaces an entry with the same id and moves it to the end.
            // While enabled, the alert sound plays on every call, including replacements; while
            // disabled, the entry is only kept, and sent when notifications are enabled again.
            notifications.remove(entry);
            notifications.add(entry);
            if (enabled) {
                notifyUpdate(id, notification);
                soundPlayer.play("sound:alert");
            }
            return id;
        }
    }

}
