/*
 * Wraps ChatMemberData as a chat participant with an id, a group, a name, and a global id that
 * ChatMemberData.makeGlobalId builds from id and group. Equality compares the keys returned by
 * getKey. getDisplayName falls back to a localized label for the group when the member has no
 * name. Several objects can share one ChatMemberData record, because the record-taking constructor
 * keeps the given record instead of copying it.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import data.ChatMemberData;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;
import app.ui.StringUtils;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;

public class ChatMember extends Model<ChatMemberData> {
	public ChatMember() {
		this.data = new ChatMemberData();
	}

	public ChatMember(JSONObject jsonObject) {
		this.data = new ChatMemberData();
		fromJson(jsonObject);
	}

	public ChatMember(String json) {
		this.data = new ChatMemberData();
		fromJsonString(json);
	}

	public ChatMember(ChatMemberData chatMemberData) {
	    this.data = chatMemberData;
    }

	public static final Parcelable.Creator<ChatMember> CREATOR = new ParcelableCreatorFactory().creatorFor(ChatMember.class);

	@Override
	public JSONObject toJson() {
		return toJsonPartial(false);
	}

	@Override
	public void fromJson(JSONObject jsonObject) {
		try {
            if (jsonObject.has("id") && !jsonObject.isNull("id"))
				setId(jsonObject.getString("id"));

            // A globalId from the JSON is stored here but replaced by the updateGlobalId call
            // after the try, so the id and group keys decide the final value.
            if (jsonObject.has("globalId") && !jsonObject.isNull("globalId"))
				setGlobalId(jsonObject.getString("globalId"));

            if (jsonObject.has("name") && !jsonObject.isNull("name"))
				setName(jsonObject.getString("name"));

            if (jsonObject.has("group") && !jsonObject.isNull("group"))
				setGroup(jsonObject.getString("group"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		updateGlobalId();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ChatMember) {
			return getKey().equals(((ChatMember) obj).getKey());
		}
		return false;
	}

	/**
	 * With lessInfo set, only the global id is left out; id, name and group are written whenever
	 * they are non-null.
	 */
	public JSONObject toJsonPartial(boolean lessInfo) {
		JSONObject jsonObject = new JSONObject();

		try {
			if (data.id != null)
				jsonObject.put("id", data.id);

            if (!lessInfo && data.globalId != null)
				jsonObject.put("globalId", data.globalId);

            if (data.name != null)
				jsonObject.put("name", data.name);

            if (data.group != null)
				jsonObject.put("group", data.group);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	public void updateGlobalId() {
        data.globalId = ChatMemberData.makeGlobalId(data.id, data.group);
	}

	// getters

	public String getId() {
		return data.id;
	}

	public String getGroup() {
		return data.group;
	}

	public String getDisplayName() {
		// An empty or null name falls back by group: "client" or "customer" gives the client
		// string, and "operator" gives the operator string.
		if (StringUtils.isEmpty(data.name)) {
			// A null group, like an unknown one, gives an empty string.
			switch (data.group != null ? data.group : "") {
				case "client":
				case "customer":
					return App.getAppContext().getString(R.string.client);

				case "operator":
					return App.getAppContext().getString(R.string.operator);

				default:
					return "";
			}

		} else {
			return data.name;
		}
	}

	// setters

	public void setId(String id) {
		data.id = id;
		updateGlobalId();
	}

	/**
	 * Unlike setId, changing the group does not recompute the global id; call updateGlobalId
	 * afterwards to keep it in step.
	 */
	public void setGroup(String group) {
		data.group = group;
	}

	public void setGlobalId(String globalId) {
		data.globalId = globalId;
	}

	public void setName(String name) {
		data.name = name;
	}
}
