/*
 * Registers the app's notification channels on Android 8.0 and later. It first deletes each id in
 * the obsolete list, then creates one minimal, one default and several sound channels, turning
 * each sound key from channelSounds into a URI through SoundPlayer and toUri. Below that version
 * it creates nothing and still returns true, which is the only value it ever returns.
 */
package app.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import app.common.SoundPlayer;
import app.notification.ChannelIds;
import su.zenlebex.client305_MVGroupTechnologics.R;

abstract public class NotificationChannels {
    /**
     * Keys are channel ids, and values are resolved through SoundPlayer when a channel is built.
     */
    static public Map<String, String> channelSounds = new HashMap<String, String>() {{
        // Each key must match a channel id used below, because a missing key makes get return
        // null, and that null is what reaches resolveSoundUri.
        put("INCOMING_ORDERS", "sound:channel:incoming_order");
        put("IMPORTANT.CHAT_ORDER", "sound:channel:chat:order");
        put("IMPORTANT.POWER_SAVE", "sound:channel:power_save");
        put("IMPORTANT.PRE_ORDER", "sound:channel:preorder");
        put("PUSH", "sound:channel:push");
        put("ADS", "sound:channel:articles");
    }};

    public static boolean createChannels(Context context, FragmentManager fragmentManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getSystemService with a class argument was added in API 23, so calling it inside the
            // O check keeps it on devices that have it.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Every obsolete id is removed before any channel is created here.
            for (String channelId : ChannelIds.obsoleteChannelIds) {
                notificationManager.deleteNotificationChannel(channelId);
            }

            // IMPORTANCE_MIN channels make no sound and are not shown in the status bar on
            // Android, and this one passes no sound key.
            ChannelBuilder.createChannel(
                    context,
                    "SKAT",
                    context.getString(R.string.channel_skat_name),
                    context.getString(R.string.channel_skat_description),
                    NotificationManager.IMPORTANCE_MIN
            );

            // ALERT has no entry in channelSounds and passes no sound, unlike the other
            // IMPORTANCE_DEFAULT channel, ADS.
            ChannelBuilder.createChannel(
                    context,
                    "ALERT",
                    context.getString(R.string.channel_notice),
                    context.getString(R.string.channel_notice_description),
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            ChannelBuilder.createChannelWithSound(
                    context,
                    "ADS",
                    context.getString(R.string.channel_ads_name),
                    context.getString(R.string.channel_ads_description),
                    NotificationManager.IMPORTANCE_DEFAULT,
                    toUri(SoundPlayer.resolveSoundUri(context, channelSounds.get("ADS")))
            );

            ChannelBuilder.createChannelWithSound(
                    context,
                    "IMPORTANT.POWER_SAVE",
                    context.getString(R.string.channel_power_save),
                    context.getString(R.string.channel_power_save_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    toUri(SoundPlayer.resolveSoundUri(context, channelSounds.get("IMPORTANT.POWER_SAVE")))
            );

            // Of the five high-importance channels, only the chat channel goes through
            // createChannelWithVibration, with the resolved sound plus an extra true flag. The
            // other four take only a sound.
            ChannelBuilder.createChannelWithVibration(
                    context,
                    "IMPORTANT.CHAT_ORDER",
                    context.getString(R.string.channel_chat_order_name),
                    context.getString(R.string.channel_chat_order_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    toUri(SoundPlayer.resolveSoundUri(context, channelSounds.get("IMPORTANT.CHAT_ORDER"))),
                    true
            );

            ChannelBuilder.createChannelWithSound(
                    context,
                    "PUSH",
                    context.getString(R.string.channel_push),
                    context.getString(R.string.channel_push_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    toUri(SoundPlayer.resolveSoundUri(context, channelSounds.get("PUSH")))
            );

            ChannelBuilder.createChannelWithSound(
                    context,
                    "IMPORTANT.PRE_ORDER",
                    context.getString(R.string.channel_pre_order),
                    context.getString(R.string.channel_pre_order_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    toUri(SoundPlayer.resolveSoundUri(context, channelSounds.get("IMPORTANT.PRE_ORDER")))
            );

            ChannelBuilder.createChannelWithSound(
                    context,
                    "INCOMING_ORDERS",
                    context.getString(R.string.channel_orders),
                    context.getString(R.string.channel_orders_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    toUri(SoundPlayer.resolveSoundUri(context, channelSounds.get("INCOMING_ORDERS")))
            );
        }

        // The result is true on every path, so a caller cannot tell from it whether any channel
        // was created.
        return true;
    }

    /**
     * A sound that is off, or has no bundled default, gives no URI: the channel plays no sound.
     */
    private static Uri toUri(String uri) {
        // Uri.parse does not validate its input, so any non-null string becomes a URI.
        return uri == null ? null : Uri.parse(uri);
    }
}
