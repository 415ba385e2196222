/*
 * Passes each chat event on two ways. It first posts a "SkatChat" event through the MessageSender,
 * with a code and the channel id. It then calls each ChatCallback that the BroadcastManager holds.
 * Every handler follows this same order.
 */
package chat;

import android.os.Bundle;

import messaging.MessageSender;
import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMessage;
import su.zenlebex.client305_MVGroupTechnologics.service.BroadcastManager;
import su.zenlebex.client305_MVGroupTechnologics.service.ChatCallback;

/**
 * Passes what the chat handler learns on to the chat screens: as the event "SkatChat" (codes as
 * ChatCallback's: 1 a channel, 2 a message, 3 a status; "chat.id" names the channel, none for a status) and to the
 * ChatCallback listeners.
 */
public class ChatBroadcastListener implements ChatListener {
    /**
     * The name under which the chat screens receive these posts.
     */
    public static final String EVENT = "SkatChat";

    private final MessageSender broadcaster;
    private final BroadcastManager listeners;

    public ChatBroadcastListener(DatabaseHelper storage, MessageSender broadcaster, BroadcastManager listeners) {
        this.broadcaster = broadcaster;
        this.listeners = listeners;
    }

    private void post(int code, String channelId) {
        Bundle bundle = new Bundle();
        // For a status the id is null, so "chat.id" is put with no value.
        bundle.putString("chat.id", channelId);
        broadcaster.post(EVENT, code, bundle);
    }

    @Override
    public void onMessage(String messageId, ChatMessage message) {
        // The event is posted before any callback runs.
        post(2, message.getChannelId());
        // Each getBroadcastItems must be followed by finishBroadcast. Exceptions are caught inside
        // the loop so that one bad callback can't skip that call.
        for (Object callback : listeners.getBroadcastItems()) {
            try {
                ((ChatCallback) callback).onMessage(message);
            } catch (Exception e) {
                // The failure is printed, and the other callbacks still hear the message.
                e.printStackTrace();
            }
        }
        listeners.finishBroadcast();
    }

    @Override
    public void onChannel(ChatChannel channel) {
        // A channel event carries the channel's own id.
        post(1, channel.getId());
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
        // A status names no channel, so code 3 goes out without an id.
        post(3, null);
        for (Object callback : listeners.getBroadcastItems()) {
            try {
                ((ChatCallback) callback).onStatus(messageId, status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Closes this pass over the listeners, as in the other two handlers.
        listeners.finishBroadcast();
    }
}
