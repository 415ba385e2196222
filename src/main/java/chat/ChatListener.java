package chat;

import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMessage;

/**
 * Hears what the chat handler learns: a message (under the id it was known by), a channel, or a
 * message's delivery status.
 */
public interface ChatListener {
    void onMessage(String messageId, ChatMessage message);

    void onChannel(ChatChannel channel);

    void onStatus(String messageId, String status);
}
