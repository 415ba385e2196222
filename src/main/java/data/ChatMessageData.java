/*
 * Plain chat-message data: stores keep it under id, and getKey() tells messages apart by globalId,
 * built from the channel id and message id.
 */
package data;

import entity.ModelData;

public class ChatMessageData implements ModelData {
    public String id;
    public String channelId;
    public String globalId;
    public Long timestamp;
    public String text;
    public int deliveryStatus;
    public ChatMemberData sender;

    /** "channelId|id", or null without an id. */
    public static String makeGlobalId(String channelId, String id) {
        // The channel id comes first here; a null channelId gives "null|5" for id "5".
        return id != null ? channelId + "|" + id : null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getKey() {
        return globalId;
    }
}
