/*
 * Wraps ChatChannelData as a chat channel identified by an id and a group, which
 * ChatChannelData.makeGlobalId combines into a global id. Setting the id or group recomputes that
 * global id, and fromJson recomputes it once more at the end, so the stored global id follows id
 * and group. The sender is kept as the ChatMemberData of a ChatMember. toJsonPartial(true) gives a
 * reduced form without the global id and sender.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import data.ChatChannelData;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;

import text.DelimiterSplitter;

public class ChatChannel extends Model<ChatChannelData> {

	public ChatChannel() {
		this.data = new ChatChannelData();
	}

	public ChatChannel(JSONObject jsonObject) {
		this.data = new ChatChannelData();
		fromJson(jsonObject);
	}

	public ChatChannel(String json) {
		this.data = new ChatChannelData();
		fromJsonString(json);
	}

	public ChatChannel(ChatChannelData chatChannelData) {
	    this.data = chatChannelData;
    }

	public ChatChannel(String id, String group) {
		this.data = new ChatChannelData(id, group);
	}

	public static final Parcelable.Creator<ChatChannel> CREATOR = new ParcelableCreatorFactory().creatorFor(ChatChannel.class);

	@Override
	public JSONObject toJson() {
		return toJsonPartial(false);
	}

	@Override
	public void fromJson(JSONObject jsonObject) {

		try {
            // Order matters here. A globalId, if present, overwrites id and group from its two
            // parts. A group key then overrides the group, and the final updateGlobalId rebuilds
            // the global id from the resulting id and group.
            if (jsonObject.has("id") && !jsonObject.isNull("id"))
				setId(jsonObject.getString("id"));

            if (jsonObject.has("globalId") && !jsonObject.isNull("globalId"))
				setGlobalId(jsonObject.getString("globalId"));

            if (jsonObject.has("group") && !jsonObject.isNull("group"))
				setGroup(jsonObject.getString("group"));

            // Both "me" and "sender" fill the same sender field; when both keys are present,
            // "sender" is read last and wins.
            if (jsonObject.has("me") && !jsonObject.isNull("me"))
            	setSender(new ChatMember(jsonObject.getJSONObject("me")));

			if (jsonObject.has("sender") && !jsonObject.isNull("sender"))
				setSender(new ChatMember(jsonObject.getJSONObject("sender")));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		updateGlobalId();
	}

	public JSONObject toJsonPartial(boolean lessInfo) {
		JSONObject jsonObject = new JSONObject();

		try {
			if (data.id != null)
				jsonObject.put("id", data.id);

            if (!lessInfo && data.globalId != null)
				jsonObject.put("globalId", data.globalId);


            if (data.group != null)
				jsonObject.put("group", data.group);

			if (!lessInfo && data.sender != null)
            	jsonObject.put("sender", new ChatMember(data.sender).toJson());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	public void updateGlobalId() {
        data.globalId = ChatChannelData.makeGlobalId(data.id, data.group);
	}

	public static ChatChannel globalChannel() {
		// Builds a fresh channel with id "0" and group "global" on each call.
		return new ChatChannel("0",	"global");
	}

    public static String globalChannelId() {
        return (String) globalChannel().getKey();
    }

    // getters

    public String getId() {
        return data.id;
    }

    public String getGroup() {
        return data.group;
    }

    /** Whom the channel's messages go to: its id (an order's id, or the operator's 0). */
    public String getTargetId() {
        return data.id;
    }

    public ChatMember getSender() {
        // Returns a new wrapper around the stored record, so changes made through it reach this
        // channel's sender.
        return data.sender != null ? new ChatMember(data.sender) : null;
    }

	// setters

	public void setGlobalId(String globalId) {
		// Unlike setId and setGroup, this stores the given string as is instead of rebuilding it,
		// then reads the parts back into group and id. For "a|7", the group becomes "a" and the id
		// "7".
		data.globalId = globalId;

        // global id has the form "group|id"
        String[] parts = DelimiterSplitter.split(globalId, "|");
		data.group = parts[0];
		data.id = parts[1];
	}

	public void setId(String id) {
		data.id = id;
		updateGlobalId();
	}

	public void setGroup(String group) {
		data.group = group;
		updateGlobalId();
	}

	public void setSender(ChatMember sender) {
		data.sender = sender.data;
	}
	
	public void setPinned(boolean pinned) {
		data.pinned = pinned;
	}
}
