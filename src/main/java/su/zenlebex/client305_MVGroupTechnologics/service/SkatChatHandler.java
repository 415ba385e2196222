/*
 * Processes chat commands from the server and sends chat actions back, keeping storage and a set
 * of ChatListener objects in step. The constructor registers the handler with service.callbacks.
 * onCommand then picks handlers by command name. Each handler builds channels and messages from
 * the JSON arguments, saves them through DatabaseHelper, sets a delivery status and passes them to
 * the listeners. Outgoing paths are deliverMessage, which sends CHATSEND, an SMS command or
 * CHATINIT plus a queued message, and loadChannelMessages, which sends CHATRCV. Two request-id
 * maps link those requests to the later replies.
 */
package su.zenlebex.client305_MVGroupTechnologics.service;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.RequestCallback;
import app.ui.DateUtils;
import app.ui.StringUtils;

import chat.ChatBroadcastListener;
import chat.ChatListener;
import chat.ChatStorageListener;

import data.ChatChannelData;
import data.ChatMessageData;

import notifications.ChatNotifier;

import skat.connection.SkatClient;

import storage.DatabaseHelper;

import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMember;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMessage;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.SkatCommand;
import su.zenlebex.client305_MVGroupTechnologics.model.User;

public class SkatChatHandler extends SkatCommandCallback.SkatCommandCallbackStub {

    private final SkatService service;
    private final DatabaseHelper storage;
    /**
     * Listeners are notified in the order they were added. Each call is wrapped, so one failing
     * listener stops neither the others nor the handler.
     */
    private final List listeners = new ArrayList();
    /**
     * Request id -> outgoing ChatMessage. handleSent removes the entry and merges the server's
     * copy into it.
     */
    private final Map pendingSends = new HashMap();
    // request id -> id of the message whose receipt is being confirmed
    private final Map pendingReceives = new HashMap();

    public SkatChatHandler(SkatService service, DatabaseHelper storage) {
        this.service = service;
        this.storage = storage;
        // The storage listener is added first, so it receives every event before the broadcast
        // listener.
        addListener(new ChatStorageListener(storage));
        addListener(new ChatBroadcastListener(storage, service.broadcaster, service.chatListeners));
        service.callbacks.register(this);
    }

    private ChatChannel createChannel(JSONObject json) {
        return createChannelWithSender(json, null);
    }

    /**
     * Returns the instance storage saved, and callers go on with that one. The sender is set
     * before saving, so it is part of the save.
     */
    private ChatChannel createChannelWithSender(JSONObject json, final JSONObject senderJson) {
        ChatChannel channel = new ChatChannel(json);
        if (senderJson != null) {
            channel.setSender(new ChatMember(senderJson));
        }
        return saveChannel(channel);
    }

    private ChatChannel saveChannel(ChatChannel channel) {
        return storage.channels.save(channel);
    }

    /**
     * The message takes the channel's id before saving, so the channel must already carry its id.
     * The saved instance is returned.
     */
    private ChatMessage createMessage(ChatChannel channel, JSONObject messageJson, final JSONObject senderJson) {
        ChatMessage chatMessage = new ChatMessage(messageJson);
        if (senderJson != null) {
            chatMessage.setSender(new ChatMember(senderJson));
        }
        chatMessage.setChannelId(channel.getId());
        return storage.messages.save(chatMessage);
    }

    /**
     * CHATDELIVERED: args[0] is a JSON object whose channel, message and sender keys are all
     * required. A missing key throws JSONException, which onCommand logs. Otherwise the message is
     * saved and reported with status 2.
     */
    private void handleDelivered(SkatCommand command) throws JSONException {
        JSONObject data = new JSONObject(command.getArgs().get(0));
        ChatChannel channel = createChannel(data.getJSONObject("channel"));
        ChatMessage chatMessage = createMessage(channel, data.getJSONObject("message"), data.getJSONObject("sender"));
        chatMessage.setDeliveryStatus(2);
        for (Object listener : listeners) {
            try {
                ((ChatListener) listener).onMessage(chatMessage.getId(), chatMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * CHATHISTORY: the args are the group, the channel id and a JSON array of {message, sender}
     * entries. Only the channel is saved here; each message goes to the listeners, and one
     * notification follows the loop. An empty array still saves the channel and shows the
     * notification.
     */
    private void handleHistory(SkatCommand command) throws JSONException {
        ChatChannel channel = new ChatChannel();
        channel.setGroup(command.getArgs().get(0));
        channel.setId(command.getArgs().get(1));
        channel = saveChannel(channel);
        JSONArray history = new JSONArray(command.getArgs().get(2));
        for (int i = 0; i < history.length(); i++) {
            JSONObject arr = history.getJSONObject(i);
            ChatMessage chatMessage = new ChatMessage(arr.getJSONObject("message"));
            chatMessage.setSender(new ChatMember(arr.getJSONObject("sender")));
            chatMessage.setChannelId(channel.getId());
            for (Object listener : listeners) {
                try {
                    ((ChatListener) listener).onMessage(chatMessage.getId(), chatMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        notifyChannel(channel);
    }

    private void handleInit(SkatCommand command) {
    }

    private void handleMessage(SkatCommand command) throws JSONException {
        JSONObject data = new JSONObject(command.getArgs().get(0));
        ChatChannel channel = createChannel(data.getJSONObject("channel"));
        // A present, non-null recipient replaces the channel's sender when the ids differ, and the
        // channel is saved again. The channel must already have a sender for this comparison.
        if (data.has("recipient") && !data.isNull("recipient")) {
            ChatMember recipient = new ChatMember(data.getJSONObject("recipient"));
            if (!channel.getSender().getId().equals(recipient.getId())) {
                channel.setSender(recipient);
                storage.channels.save(channel);
            }
        }
        ChatMessage chatMessage = createMessage(channel, data.getJSONObject("message"), data.getJSONObject("sender"));
        chatMessage.setDeliveryStatus(1);
        for (Object listener : listeners) {
            try {
                ((ChatListener) listener).onMessage(chatMessage.getId(), chatMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The notification is shown only when ChatMember.equals finds that the message's sender
        // differs from the channel's sender.
        if (!chatMessage.getSender().equals(channel.getSender())) {
            notifyChannel(channel);
        }
    }

    /**
     * CHATRCV reply: matched by request id against the entries loadChannelMessages put into
     * pendingReceives, and unknown ids are ignored. The entry is removed before the storage
     * lookup, so it goes even when the message is no longer stored.
     */
    private void handleReceived(SkatCommand command) {
        if (!pendingReceives.containsKey(command.getRequestId())) return;
        String messageId = (String)pendingReceives.remove(command.getRequestId());
        if (messageId == null)  return;
        ChatMessageData messageData = (ChatMessageData)storage.messages.get(messageId);
        if (messageData == null) return;
        ChatMessage message = new ChatMessage(messageData);
        message.setDeliveryStatus(2);
        for (Object listener : listeners) {
            try {
                ((ChatListener) listener).onMessage(message.getId(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleSent(SkatCommand command) throws JSONException {
        // args[0] is parsed before the pending check, so malformed JSON throws even for a request
        // id that is not in pendingSends.
        JSONObject data = new JSONObject(command.getArgs().get(0));
        ChatMessage newMessage = new ChatMessage(data.getJSONObject("message"));
        if (!pendingSends.containsKey(command.getRequestId())) return;
        ChatMessage pending = (ChatMessage)pendingSends.remove(command.getRequestId());
        if (pending == null) return;
        // Taken before fromJson, which can overwrite fields from the server copy. Listeners get
        // the id they already hold.
        final String messageId = pending.getId();
        pending.fromJson(newMessage.toJson());
        pending.setDeliveryStatus(1);
        for (Object listener : listeners) {
            try {
                ((ChatListener) listener).onMessage(messageId, pending);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * CHATSENDFAIL: an error of type ChannelDoesNotExist first unpins the channel and reports it.
     * The message is then saved without a sender and reported with status 3. An error object
     * without a type key throws, and the message is not reported.
     */
    private void handleSendFailed(SkatCommand command) throws JSONException {
        JSONObject data = new JSONObject(command.getArgs().get(0));
        ChatChannel channel = createChannel(data.getJSONObject("channel"));
        if (data.has("error")) {
            final JSONObject error = data.getJSONObject("error");
            if (error.getString("type").equals("ChannelDoesNotExist")) {
                channel.setPinned(false);
                for (Object listener : listeners) {
                    try {
                        ((ChatListener) listener).onChannel(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        final ChatMessage chatMessage = createMessage(channel, data.getJSONObject("message"), null);
        chatMessage.setDeliveryStatus(3);
        for (Object listener : listeners) {
            try {
                ((ChatListener) listener).onMessage(chatMessage.getId(), chatMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleSubscribed(SkatCommand command) throws JSONException {
        final JSONObject data = new JSONObject(command.getArgs().get(0));
        // The sender key is required here, unlike in handleUnsubscribed. setPinned runs after the
        // save inside createChannelWithSender, so only the listeners receive the pinned flag.
        ChatChannel channel = createChannelWithSender(data.getJSONObject("channel"), data.getJSONObject("sender"));
        channel.setPinned(true);
        // A channel without an id ends here, saved but not reported.
        if (channel.getId() == null) return;
        for (Object listener : listeners) {
            try {
                ((ChatListener) listener).onChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final String id = channel.getId();
        // deliverMessage enqueues messages for channels without remote info. Here storage.messages
        // is queried with the channel id, and any message found is sent again through sendMessage.
        ChatMessage message = storage.messages.find(id);
        if (message != null) {
            sendMessage(channel, message);
        }
    }

    private void handleUnsubscribed(SkatCommand command) throws JSONException {
        final JSONObject data = new JSONObject(command.getArgs().get(0));
        // The sender key is optional here; without it, this command sets no sender.
        ChatChannel channel = createChannelWithSender(data.getJSONObject("channel"), data.has("sender")? data.getJSONObject("sender"): null);
        channel.setPinned(false);
        for (Object listener : listeners) {
            try {
                ((ChatListener) listener).onChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * List.contains judges duplicates by the listener's equals.
     */
    public void addListener(ChatListener listener) {
        if (listeners.contains(listener)) return;
        listeners.add(listener);
    }

    @Override
    public synchronized void onCommand(SkatCommand command) {
        try {
            if (command.isCommand("CHATSENDFAIL")) {
                handleSendFailed(command);
            }
            if (command.isCommand("CHATRCV")) {
                handleReceived(command);
            }
            if (command.isCommand("CHATSEND")) {
                handleSent(command);
            }
            if (command.isCommand("CHATDELIVERED")) {
                handleDelivered(command);
            }
            if (command.isCommand("CHATMSG")) {
                handleMessage(command);
            }
            if (command.isCommand("CHATINIT")) {
                handleInit(command);
            }
            if (command.isCommand("CHATUNSUBSCR")) {
                handleUnsubscribed(command);
            }
            if (command.isCommand("CHATSUBSCR")) {
                handleSubscribed(command);
            }
            if (command.isCommand("CHATHISTORY")) {
                handleHistory(command);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void notifyStatus(String messageId, String status) {
        for (Object l : listeners) {
            try {
                ((ChatListener)l).onStatus(messageId, status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyMessage(String messageId, ChatMessage message) {
        for (Object l : listeners) {
            try {
                ((ChatListener)l).onMessage(messageId, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles a reply typed into a notification's inline input. The channel id comes from the
     * chat.id extra and the text from the chat.input.reply result. A missing bundle, a blank id or
     * text, or an unknown channel ends the call with nothing sent.
     */
    public void handleReply(Intent intent) {
        Bundle replyInput = RemoteInput.getResultsFromIntent(intent);
        if (replyInput == null) {
            return;
        }
        String chatId = intent.getStringExtra("chat.id");
        if (StringUtils.isBlank(chatId)) return;
        CharSequence reply = replyInput.getCharSequence("chat.input.reply");
        if (reply == null) return;
        String text = reply.toString();
        if (StringUtils.isBlank(text)) return;
        ChatChannel channel = storage.channels.find(chatId);
        if (channel == null) return;
        // dismiss the notification and acknowledge the channel's messages
        loadChannelMessages(channel);
        deliverMessage(channel, new ChatMessage(channel, text), false);
    }

    public void sendMessage(final ChatChannel channel, final ChatMessage message) {
        deliverMessage(channel, message, false);
    }

    public void deliverMessage(final ChatChannel channel, final ChatMessage message, boolean offline) {
        // Timestamp, channel id and sender are overwritten on every call, replacing whatever the
        // caller set.
        message.setTimestamp(DateUtils.toServerMillis(new Date().getTime()));
        message.setChannelId(channel.getId());
        message.setSender(channel.getSender());

        // Global channel: there is no storage lookup and no CHATSEND. The message is reported
        // locally with status 2, and its text goes out as an SMS command for the target id.
        if (channel.getGroup().equals("global")) {
            // Read before setGlobalId changes the channel.
            String orderId = channel.getTargetId();
            channel.setGlobalId(ChatChannel.globalChannelId());
            // Set again so the message carries the channel id as it stands after setGlobalId.
            message.setChannelId(channel.getId());
            User user = service.getCurrentUser();
            ChatMember sender = new ChatMember();
            sender.setName(user != null? user.getName() : null);
            sender.setGroup("driver");
            // The display name doubles as the sender id. With no current user the name is null.
            sender.setId(sender.getDisplayName());
            message.setSender(sender);
            // The timestamp string becomes the id, so two messages in the same millisecond share
            // an id.
            message.setId(message.getTimestamp().toString());

            message.setDeliveryStatus(2);
            notifyMessage(message.getId(), message);
            SkatClient connection = service.connection;
            // Without a connection, the message is still reported to the listeners but nothing is
            // sent.
            if (connection != null) {
                connection.sendCommand("SMS", orderId, message.getText());
            }
            return;
        }

        ChatChannelData channelData = (ChatChannelData)storage.channels.get(channel.getId());

        // The online path needs offline false and a stored channel with remoteInfo. Otherwise the
        // channel gets a CHATINIT and the message is queued.
        if (!offline && channelData != null && channelData.remoteInfo != null) {
            try {
                JSONObject request = new JSONObject();
                request.put("channel", channel.toJsonPartial(true));
                request.put("message", message.toJsonPartial(true));

                // Kept so that the callback reports under the id the listeners first saw, even
                // after fromJson merges the server copy.
                final String messageId = message.getId();
                service.sendJsonRequest("CHATSEND", request, new RequestCallback() {
                    @Override
                    public void onResponse(final String json, final String errorType, final List arguments) {
                        // The status becomes 1 when the reply holds a parsable message, and 3 on
                        // an error type or a parse failure. Either way the listeners are told
                        // again.
                        if (errorType == null) {
                            try {
                                JSONObject data = new JSONObject(json);
                                ChatMessage deliveredMessage = new ChatMessage(data.getJSONObject("message"));
                                message.fromJson(deliveredMessage.toJson());
                                message.setDeliveryStatus(1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                message.setDeliveryStatus(3);
                            }
                        } else {
                            message.setDeliveryStatus(3);
                        }
                        for (Object listener : listeners) {
                            try {
                                ((ChatListener) listener).onMessage(messageId, message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // Listeners hear of the message right after the request is sent, with its current
                // status, and again from the callback.
                for (Object listener : listeners) {
                    try {
                        ((ChatListener) listener).onMessage(messageId, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            } catch (JSONException e) {
                // A failure while building the request sends nothing and queues nothing.
                e.printStackTrace();
                return;
            }
        }

        JSONObject data = new JSONObject();
        try {
            // If this put fails, an empty object is still sent with CHATINIT.
            data.put("channel", channel.toJsonPartial(true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        service.sendCommand("CHATINIT", data.toString(), false);

        storage.messages.enqueue(message);
    }

    public void notifyChannel(ChatChannel channel) {
        String json = null;
        if ("order".equals(channel.getGroup())) {
            // Order channels need a numeric target id, since Integer.parseInt throws
            // NumberFormatException otherwise. The order's toString, or null, goes to ChatNotifier
            // together with the unread messages.
            Order order = storage.orders.findOrderById(Integer.parseInt(channel.getTargetId()));
            if (order != null) {
                json = order.toString();
            }
        }
        ChatNotifier.show(service.getApplicationContext(), channel, storage.messages.getUnreadMessages(channel), json);
    }

    synchronized public void loadChannelMessages(final ChatChannel ch) {
        if (ch == null) return;
        // Rebuilt from its own JSON and saved before its notification is dismissed.
        final ChatChannel channel = createChannel(ch.toJson());
        ChatNotifier.dismiss(service, channel);

        // Global channel: unread messages are given status 2 locally and reported, and no CHATRCV
        // goes to the server.
        if (ChatChannel.globalChannel().getId().equals(channel.getId())) {
            List messages = storage.messages.getUnreadMessages(channel);
            if (messages != null && messages.size() != 0) {
                for (Object obj : messages) {
                    ChatMessage message = (ChatMessage) obj;
                    message.setDeliveryStatus(2);
                    for (Object l : listeners) {
                        try {
                            ((ChatListener) l).onMessage(message.getId(), message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return;
        }

        List messages = storage.messages.getUnreadMessages(channel);
        if (messages == null || messages.size() == 0) return;

        for (Object obj : messages) {
            final ChatMessage message = (ChatMessage) obj;
            // Skips messages that already await a CHATRCV reply. Example: unread m1 and m2 send
            // requests r1 -> m1 and r2 -> m2. A second call before the replies sends nothing. The
            // reply to r1 then lets handleReceived report m1 with status 2.
            if (pendingReceives.containsValue(message.getId())) {
                continue;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("channel", channel.toJsonPartial(true));
                data.put("message", message.toJsonPartial(true));
                data.put("sender", message.getSender() != null ? message.getSender().toJsonPartial(true) : null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The returned request id becomes the key that handleReceived later looks up.
            String requestId = service.sendCommandWithId("CHATRCV", data.toString());
            pendingReceives.put(requestId, message.getId());
        }
    }
}
