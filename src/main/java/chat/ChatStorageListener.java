package chat;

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

    @Override
    public void onMessage(String messageId, ChatMessage message) {
        storage.messages.save(message);
    }

    @Override
    public void onChannel(ChatChannel channel) {
        storage.channels.save(channel);
    }

    /** A status alone names no channel, so nothing stored changes. */
    @Override
    public void onStatus(String messageId, String status) {
    }
}
