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
        return merge(channel, ChatChannel::new);
    }

    public ChatChannel find(String id) {
        ChatChannelData stored = get(id);
        return stored != null ? new ChatChannel(stored) : null;
    }
}
