package data;

import entity.ModelData;

public class ChatChannelData implements ModelData {
    public String id;
    public String group;
    public String globalId;
    public ChatMemberData sender;
    public boolean pinned;
    /** The server's side of the channel once it is known; null until then. */
    public String remoteInfo;

    public ChatChannelData() {
    }

    public ChatChannelData(String id, String group) {
        this.id = id;
        this.group = group;
        this.globalId = makeGlobalId(id, group);
    }

    /** "group|id", or null without an id. */
    public static String makeGlobalId(String id, String group) {
        return ChatMemberData.makeGlobalId(id, group);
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
