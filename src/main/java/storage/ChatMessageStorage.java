package storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.rehacktive.waspdb.WaspDb;

import data.ChatMessageData;

import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMember;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMessage;

/**
 * Chat messages, stored under their ids, and the messages waiting for their channel to be
 * subscribed (one per channel). Delivery status 2 means delivered or read.
 */
public class ChatMessageStorage extends WaspStorage<ChatMessageData> {
    private static final Comparator<ChatMessage> byTime = new Comparator<ChatMessage>() {
        @Override
        public int compare(ChatMessage m1, ChatMessage m2) {
            return m1.getTimestamp().compareTo(m2.getTimestamp());
        }
    };

    private final WaspStorage<ChatMessageData> queue;

    ChatMessageStorage(WaspDb db) {
        super(db);
        queue = new WaspStorage<ChatMessageData>(db) {
            @Override
            protected String getTableName() {
                return "messageQueue";
            }
        };
    }

    @Override
    protected String getTableName() {
        return "messages";
    }

    /**
     * Stores the message onto the stored one with its id and returns the message that was stored.
     */
    public ChatMessage save(ChatMessage message) {
        return merge(message, ChatMessage::new);
    }

    /**
     * Keeps the message until its channel is subscribed.
     */
    public void enqueue(ChatMessage message) {
        queue.getHash().put(message.getChannelId(), message.data);
    }

    /**
     * Hands over the message waiting for the channel, or null.
     */
    public ChatMessage find(String channelId) {
        synchronized (DatabaseHelper.class) {
            ChatMessageData waiting = queue.get(channelId);
            if (waiting == null) {
                return null;
            }
            queue.removeById(channelId);
            return new ChatMessage(waiting);
        }
    }

    /**
     * The channel's messages, oldest first.
     */
    public List<ChatMessage> getMessages(ChatChannel channel) {
        List<ChatMessage> result = new ArrayList<>();
        for (ChatMessageData data : getAll()) {
            if (channel.getId().equals(data.channelId)) {
                result.add(new ChatMessage(data));
            }
        }
        Collections.sort(result, byTime);
        return result;
    }

    /**
     * The channel's messages from others that are not yet read, oldest first.
     */
    public List<ChatMessage> getUnreadMessages(ChatChannel channel) {
        ChatMember me = channel.getSender();
        List<ChatMessage> result = new ArrayList<>();
        for (ChatMessageData data : getOpenChats()) {
            ChatMessage message = new ChatMessage(data);
            ChatMember sender = message.getSender();
            if (channel.getId().equals(message.getChannelId())
                    && (me == null || sender == null || !Objects.equals(me.getKey(), sender.getKey()))) {
                result.add(message);
            }
        }
        Collections.sort(result, byTime);
        return result;
    }

    /**
     * The messages of every channel that are not yet delivered or read.
     */
    public List<ChatMessageData> getOpenChats() {
        List<ChatMessageData> result = new ArrayList<>();
        for (ChatMessageData data : getAll()) {
            if (data.deliveryStatus != 2) {
                result.add(data);
            }
        }
        return result;
    }

    /**
     * The newest message the driver sent in the channel, or null.
     */
    public ChatMessage getLastSent(String channelId) {
        ChatMessage last = null;
        for (ChatMessageData data : getAll()) {
            ChatMessage message = new ChatMessage(data);
            if (channelId.equals(data.channelId) && data.sender != null && "driver".equals(data.sender.group)
                    && (last == null || byTime.compare(message, last) > 0)) {
                last = message;
            }
        }
        return last;
    }

    @Override
    public void clear() {
        super.clear();
        queue.clear();
    }
}
