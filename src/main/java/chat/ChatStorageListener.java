package chat;

import java.util.Objects;

import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMessage;

/**
 * Keeps the chat in storage: each message and channel heard is saved.
 */
public class ChatStorageListener implements ChatListener {
    private final DatabaseHelper storage;

    public ChatStorageListener(DatabaseHelper storage) {
        this.storage = storage;
    }

    /**
     * A message known by another id until now (a sent one the server has numbered) moves to its
     * new id.
     */
    @Override
    public void onMessage(String messageId, ChatMessage message) {
        if (!Objects.equals(messageId, message.getId())) {
            storage.messages.removeById(messageId);
        }
        storage.messages.save(message);
    }

    /**
     * The channel is stored as heard, pinned or not. A pinned channel is subscribed on the server:
     * its remote info is then known, and the driver's messages go to it as CHATSEND.
     */
    @Override
    public void onChannel(ChatChannel channel) {
        channel.data.remoteInfo = channel.data.pinned ? channel.toJson().toString() : null;
        storage.channels.save(channel.data);
    }

    /** A status alone names no channel, so nothing stored changes. */
    @Override
    public void onStatus(String messageId, String status) {
    }
}
