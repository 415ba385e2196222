/*
 * Covers three pieces of notification handling. NotificationChannels creates channels whose
 * importance and sound come from preferences. InAppNotificationList publishes the notifications it
 * shows to MessageSender subscribers and plays a sound for each. MessageSender keeps sticky
 * messages for subscribers that register later. Subscribers are ResultReceivers from receiver(),
 * which assert the result code and append each Bundle to received, so its last element is the
 * newest message.
 */
package notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.SoundPlayer;
import app.ui.NotificationChannels;
import messaging.MessageSender;
import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Bundle> received = new ArrayList<>();

    /**
     * With a null Handler, ResultReceiver.send calls onReceiveResult on the sending thread, so
     * received is filled before the sending call returns.
     */
    private ResultReceiver receiver(int expectedCode) {
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                assertEquals(expectedCode, resultCode);
                received.add(resultData);
            }
        };
    }

    @Test
    public void channelsHaveTheirImportanceAndTheSoundFromPreferences() {
        // One channel key stores an empty sound, and the push key stores a media URI.
        App.getDefaultPreferences().edit()
                .putString("sound:channel:articles", "")
                .putString("sound:channel:push", "content://media/internal/audio/media/3")
                .apply();

        // Returns true once the channels are created, and no extra argument is needed.
        assertTrue(NotificationChannels.createChannels(context, null));

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Eight channels exist in all.
        assertEquals(8, manager.getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel("SKAT").getImportance());
        NotificationChannel ads = manager.getNotificationChannel("ADS");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, ads.getImportance());
        // ADS ends up with no sound.
        assertNull(ads.getSound());
        // PUSH takes the URI stored under sound:channel:push.
        assertEquals(Uri.parse("content://media/internal/audio/media/3"), manager.getNotificationChannel("PUSH").getSound());
        NotificationChannel chat = manager.getNotificationChannel("IMPORTANT.CHAT_ORDER");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, chat.getImportance());
        // With no stored sound, the chat channel uses a raw resource of this package, addressed as
        // an android.resource URI, and it also vibrates.
        assertEquals(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.channel_chat_order), chat.getSound());
        assertTrue(chat.shouldVibrate());
        assertEquals(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.channel_incoming_order),
                manager.getNotificationChannel("INCOMING_ORDERS").getSound());
    }

    @Test
    public void shownNotificationsReachSubscribersReplaceByIdAndCancel() {
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // Every data source gets 100 ms of media info so the shadow players can be prepared. The
        // shadow of each created player is collected, so played counts the sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        MessageSender sender = new MessageSender();
        // The subscription to "NotifyManager" code 1 exists before the list is built.
        sender.requestMessage("NotifyManager", 1, receiver(1));
        InAppNotificationList notifications = new InAppNotificationList(context, sender, new SoundPlayer(context));
        Notification second = new Notification();

        notifications.show(1, new Notification());
        notifications.show(2, new Notification());
        // Showing id 1 again replaces its notification and moves it after id 2. The ids become [2,
        // 1], and index 1 holds second.
        notifications.show(1, second);

        Bundle last = received.get(received.size() - 1);
        assertEquals(Arrays.asList(2, 1), last.getIntegerArrayList("notificationsIds"));
        assertTrue(last.getParcelableArrayList("notifications").get(1) == second);
        // Each of the three show calls plays a sound, and the third one's data source is the one
        // resolved for "sound:alert".
        assertEquals(3, played.size());
        assertEquals(DataSource.toDataSource(SoundPlayer.resolveSoundUri(context, "sound:alert")), played.get(2).getDataSource());

        notifications.cancel(2);
        // Cancelling id 2 republishes the list with only id 1 left.
        assertEquals(Arrays.asList(1), received.get(received.size() - 1).getIntegerArrayList("notificationsIds"));

        // Disabled: nothing is sent and no sound plays until they are enabled again.
        notifications.setEnabled(false);
        int sent = received.size();
        notifications.show(3, new Notification());
        assertEquals(sent, received.size());
        assertEquals(3, played.size());
        notifications.setEnabled(true);
        // Enabling again publishes the held list, with id 3 added after 1.
        assertEquals(Arrays.asList(1, 3), received.get(received.size() - 1).getIntegerArrayList("notificationsIds"));
    }

    @Test
    public void stickyEventsReachLateSubscribersUntilRemoved() {
        MessageSender sender = new MessageSender();
        // send with true keeps the code 12 message as sticky, while post only delivers to current
        // subscribers.
        sender.send("SkatServiceState", 12, null, true);
        sender.post("SkatServiceState", 10, new Bundle());

        long ready = sender.requestMessage("SkatServiceState", 12, receiver(12));
        sender.requestMessage("SkatServiceState", 10, receiver(10));
        // Only the sticky null Bundle for code 12 reached a late subscriber. The earlier post for
        // code 10 was not kept.
        assertEquals(Arrays.asList((Bundle) null), received);

        // The id from requestMessage removes the code 12 subscriber. The new sticky send then
        // reaches no one, and the post for 10 reaches the live receiver, giving [null, order].
        sender.removeRequest("SkatServiceState", 12, ready);
        sender.send("SkatServiceState", 12, null, true);
        Bundle order = new Bundle();
        sender.post("SkatServiceState", 10, order);
        assertEquals(Arrays.asList(null, order), received);
    }
}
