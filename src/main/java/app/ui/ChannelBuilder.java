/*
 * Builds and registers one notification channel. The two shorter methods fill in no sound and no
 * vibration and pass on to createChannelWithVibration, which alone creates the channel.
 */
package app.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

/**
 * Creates the app's notification channels (Android O and later). A channel without a sound URI
 * plays none: the app plays its own sounds.
 */
class ChannelBuilder {
    /**
     * A channel with no sound and no vibration.
     */
    static void createChannel(Context context, String id, String name, String description, int importance) {
        createChannelWithSound(context, id, name, description, importance, null);
    }

    static void createChannelWithSound(Context context, String id, String name, String description, int importance, Uri sound) {
        createChannelWithVibration(context, id, name, description, importance, sound, false);
    }

    static void createChannelWithVibration(Context context, String id, String name, String description, int importance, Uri sound, boolean vibrate) {
        // NotificationChannel exists only from Android O, so callers must check the version first.
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        // Audio attributes go with a real sound only. A null URI leaves both null, so the channel
        // stays silent.
        channel.setSound(sound, sound == null ? null : new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
        channel.enableVibration(vibrate);
        // Creating a channel whose id exists keeps its sound and vibration as first set; changing
        // those needs a new id.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
