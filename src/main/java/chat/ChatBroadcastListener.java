package chat;

import messaging.MessageSender;
import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMessage;
import su.zenlebex.client305_MVGroupTechnologics.service.BroadcastManager;
import su.zenlebex.client305_MVGroupTechnologics.service.ChatCallback;

/**
 * Passes what the chat handler learns on to the chat screens' listeners (ChatCallback).
 */
public class ChatBroadcastListener implements ChatListener {
    private final BroadcastManager listeners;

    public ChatBroadcastListener(DatabaseHelper storage, MessageSender broadcaster, BroadcastManager listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onMessage(String messageId, ChatMessage message) {
        for (Object callback : listeners.getBroadcastItems()) {
            try {
                ((ChatCallback) callback).onMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        listeners.finishBroadcast();
    }

    @Override
    public void onChannel(ChatChannel channel) {
        for (Object callback : listeners.getBroadcastItems()) {
            try {
                ((ChatCallback) callback).onChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        listeners.finishBroadcast();
    }

    @Override
    public void onStatus(String messageId, String status) {
        for (Object callback : listeners.getBroadcastItems()) {
            try {
                ((ChatCallback) callback).onStatus(messageId, status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        listeners.finishBroadcast();
    }
}
