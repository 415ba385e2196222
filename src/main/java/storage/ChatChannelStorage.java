package storage;

import net.rehacktive.waspdb.WaspDb;

import data.ChatChannelData;

import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;

/**
 * Chat channels, stored under their ids.
 */
public class ChatChannelStorage extends WaspStorage<ChatChannelData> {
    ChatChannelStorage(WaspDb db) {
        super(db);
    }

    @Override
    protected String getTableName() {
        return "channels";
    }

    /**
     * Stores the channel's id, group and sender onto the stored channel with its id (pinned state
     * and remote info stay as stored) and returns the channel that was stored.
     */
    public ChatChannel save(ChatChannel channel) {
        synchronized (DatabaseHelper.class) {
            ChatChannelData stored = get(channel.getId());
            if (stored != null) {
                ChatChannel old = new ChatChannel(stored);
                old.fromJson(channel.toJson());
                channel = old;
            }
            save(channel.data);
            return channel;
        }
    }

    public ChatChannel find(String id) {
        ChatChannelData stored = get(id);
        return stored != null ? new ChatChannel(stored) : null;
    }
}
