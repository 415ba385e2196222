/*
 * Wraps ChatMessageData as a chat message belonging to a channel, carrying text, a timestamp in
 * milliseconds, a delivery status and a sender. Its global id comes from
 * ChatMessageData.makeGlobalId over the channel id and message id, and setChannelId, setId and
 * fromJson refresh it. JSON carries the timestamp in seconds, and DateUtils converts it on read
 * and write. The sender is held as a ChatMemberData record and handed out in fresh ChatMember
 * wrappers that share it, which fromJson relies on to update a sender in place.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import data.ChatMessageData;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;
import app.ui.DateUtils;

public class ChatMessage extends Model<ChatMessageData> {
	public ChatMessage() {
		this.data = new ChatMessageData();
	}

	public ChatMessage(JSONObject jsonObject) {
		this.data = new ChatMessageData();
		fromJson(jsonObject);
	}

	public ChatMessage(String json) {
		this.data = new ChatMessageData();
		fromJsonString(json);
	}

	public ChatMessage(ChatMessageData chatMessageData) {
	    this.data = chatMessageData;
    }

	/**
	 * A null channel skips setChannelId, so no global id is computed here.
	 */
	public ChatMessage(ChatChannel channel, String text) {
		this.data = new ChatMessageData();
		if (channel != null) {
			setChannelId((String) channel.getKey());
		}
		setText(text);
	}

	public static final Parcelable.Creator<ChatMessage> CREATOR = new ParcelableCreatorFactory().creatorFor(ChatMessage.class);

	@Override
	public JSONObject toJson() {
		return toJsonPartial(false);
	}

	@Override
	public void fromJson(JSONObject jsonObject) {
		try {
            if (jsonObject.has("id") && !jsonObject.isNull("id"))
				setId(jsonObject.getString("id"));

            if (jsonObject.has("channelId") && !jsonObject.isNull("channelId"))
				setChannelId(jsonObject.getString("channelId"));

            if (jsonObject.has("globalId") && !jsonObject.isNull("globalId"))
				setGlobalId(jsonObject.getString("globalId"));

            if (jsonObject.has("timestamp") && !jsonObject.isNull("timestamp"))
				setTimestamp(DateUtils.fromServerMillis(jsonObject.getLong("timestamp") * 1000));

            if (jsonObject.has("text") && !jsonObject.isNull("text"))
				setText(jsonObject.getString("text"));

            if (jsonObject.has("deliveryStatus") && !jsonObject.isNull("deliveryStatus"))
				setDeliveryStatus(jsonObject.getInt("deliveryStatus"));

            if (jsonObject.has("sender") && !jsonObject.isNull("sender")) {
                // An existing sender is updated in place: getSender returns a new wrapper over the
                // stored ChatMemberData, so fromJson on it changes this message's sender record.
                if (getSender() != null) {
                    getSender().fromJson(jsonObject.getJSONObject("sender"));
                } else {
                    setSender(new ChatMember(jsonObject.getJSONObject("sender")));
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Rebuilds the global id from the channel id and id, replacing any globalId read above.
		updateGlobalId();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ChatMessage) {
			return getKey().equals(((ChatMessage) obj).getKey());
		}
		return false;
	}

	public JSONObject toJsonPartial(boolean lessInfo) {
		JSONObject jsonObject = new JSONObject();

		try {
			if (data.id != null)
				jsonObject.put("id", data.id);

            if (!lessInfo && data.globalId != null)
				jsonObject.put("globalId", data.globalId);

            if (!lessInfo && data.channelId != null)
				jsonObject.put("channelId", data.channelId);

            if (data.timestamp != null)
				jsonObject.put("timestamp", Math.round(DateUtils.toServerMillis(data.timestamp) / 1000d));

            if (data.text != null)
				jsonObject.put("text", data.text);

            // A delivery status of 0 counts as unset and is left out.
            if (!lessInfo && data.deliveryStatus != 0)
				jsonObject.put("deliveryStatus", data.deliveryStatus);

            if (!lessInfo && data.sender != null)
            	jsonObject.put("sender", new ChatMember(data.sender).toJson());


		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

    /**
     * A message of today shows only the time; one of another day shows both date and time.
     */
    public String formatTimestamp() {
        // "Today" is decided by comparing the two short-format date strings. It therefore follows
        // DateFormat's default locale and time zone, not a fixed 24-hour window.
        Date now = DateUtils.now();
        Date messageDate = getDate();
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        if (!dateFormat.format(messageDate).equals(dateFormat.format(now))) {
            return dateFormat.format(messageDate) + " " + timeFormat.format(messageDate);
        } else {
            return timeFormat.format(messageDate);
        }
    }

    public String getSenderName() {
        return getSender() != null ? getSender().getDisplayName() : "";
    }

	public void updateGlobalId() {
        data.globalId = ChatMessageData.makeGlobalId(data.channelId, data.id);
	}

	// getters

	@Override
	public String getId() {
		return data.id;
	}

	public String getChannelId() {
		return data.channelId;
	}

	public int getDeliveryStatus() {
		return data.deliveryStatus;
	}

    public Date getDate() { // get date with millis; the formatters apply the zone offset
        final Calendar cal = Calendar.getInstance();
        // getTimestamp substitutes the current time for an unset timestamp, so a message without
        // one shows as sent now.
        cal.setTimeInMillis(getTimestamp());

        return cal.getTime();
    }

	public ChatMember getSender() {
		return data.sender != null ? new ChatMember(data.sender) : null;
	}

	public String getText() {
		return data.text;
	}

	@Override
    public String toString() {
	    if (getSender() != null) {
		    // Renders "sender name: text", or the bare text when there is no sender.
		    return String.format("%s: %s", getSender().getDisplayName(), getText());
		} else {
		    return getText();
		}
	}

	public Long getTimestamp() {
	    if (data.timestamp == null) {
	        return new Date().getTime();
        }
        return data.timestamp;
    }

	/**
	 * @return true if contents of message equal contents of this message.
	 */
	public boolean isSameContent(ChatMessage message) {

			// Beyond equal keys, the delivery status, text, timestamp and sender global id must
			// all match. An unset text or sender on either side returns false. An unset timestamp
			// on this message also returns false, because getTimestamp on the other message
			// replaces null with the current time.
			if (!this.equals(message)) return false;

			if (this.data.deliveryStatus != message.getDeliveryStatus()) return false;

			if (this.data.text == null && message.getText() != null) return false;
			if (message.getText() == null) return false;
			if (!this.data.text.equals(message.getText())) return false;

			if (this.data.timestamp == null && message.getTimestamp() != null) return false;
			if (message.getTimestamp() == null) return false;
			if (!this.data.timestamp.equals(message.getTimestamp())) return false;

			if (this.data.sender == null && message.getSender() != null) return false;
			if (message.getSender() == null) return false;
			if (!this.data.sender.globalId.equals(message.getSender().getKey()))
				return false;

			return true;
	}

	// setters

	public void setChannelId(String channelId) {
		data.channelId = channelId;
		updateGlobalId();
	}

	public void setGlobalId(String globalId) {
		data.globalId = globalId;
	}

	public void setDeliveryStatus(int status) {
		data.deliveryStatus = status;
	}

	public void setId(String id) {
		data.id = id;
		updateGlobalId();
	}

	public void setSender(ChatMember sender) {
        // Stores the member's own data record, not a copy, so later changes through that
        // ChatMember show in this message; null clears the sender.
        if (sender == null) {
            data.sender = null;
        } else {
            data.sender = sender.data;
        }
	}

	public void setText(String text) {
		data.text = text;
	}

	public void setTimestamp(Long timestamp) {
		data.timestamp = timestamp;
	}
}
