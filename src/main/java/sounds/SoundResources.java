/*
 * Builds a fixed table from sound keys to the app's bundled raw resources once, when the class
 * loads, and hands that same table to every caller of getDefaultSounds.
 */
package sounds;

import java.util.HashMap;
import java.util.Map;

import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The sounds bundled with the app: for each sound key, the raw resource that its "default" value
 * plays.
 */
public class SoundResources {
    /**
     * Keys come in two styles, plain names such as "orderSound" and colon-separated ones such as
     * "sound:order:next"; a lookup must use the exact key, since a key not put here gets null from
     * the map.
     */
    private static final Map<String, Integer> defaultSounds = new HashMap<>();

    static {
        defaultSounds.put("orderSound", R.raw.order_sound);
        defaultSounds.put("foSound", R.raw.fo_sound);
        defaultSounds.put("roSound", R.raw.ro_sound);
        defaultSounds.put("newRoSound", R.raw.new_ro_sound);
        defaultSounds.put("disconnectSound", R.raw.disconnect_sound);
        defaultSounds.put("sound:alert", R.raw.alert);
        defaultSounds.put("sound:order:canceled", R.raw.order_canceled);
        defaultSounds.put("sound:order:next", R.raw.order_next);
        defaultSounds.put("sound:order:changed", R.raw.order_changed);
        defaultSounds.put("sound:order:confirmed", R.raw.order_confirmed);
        defaultSounds.put("sound:preorder:confirm", R.raw.preorder_confirm);
        defaultSounds.put("sound:channel:incoming_order", R.raw.channel_incoming_order);
        defaultSounds.put("sound:channel:chat:order", R.raw.channel_chat_order);
        defaultSounds.put("sound:channel:power_save", R.raw.channel_power_save);
        defaultSounds.put("sound:channel:preorder", R.raw.channel_preorder);
        defaultSounds.put("sound:channel:push", R.raw.channel_push);
        defaultSounds.put("sound:channel:articles", R.raw.channel_articles);
    }

    /**
     * Returns the one shared map, not a copy.
     */
    public static Map<String, Integer> getDefaultSounds() {
        return defaultSounds;
    }
}
