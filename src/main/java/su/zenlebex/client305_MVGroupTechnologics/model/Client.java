/*
 * Wraps ClientData as a customer with a name, a phone and an optional counterparty, adding JSON
 * conversion and a display name. toJson puts all four fields, while fromJson sets only those that
 * are present and non-null and keeps the rest. getDisplayName uses the counterparty flag to choose
 * between the plain name and a form that adds the counterparty.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.content.Context;
import android.os.Parcelable;

import data.ClientData;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;
import app.ui.StringUtils;

import su.zenlebex.client305_MVGroupTechnologics.R;

public class Client extends Model<ClientData> {
	public Client() {
		this.data = new ClientData();
	}

	public Client(ClientData data) {
	    this.data = data;
    }

	public static final Parcelable.Creator<Client> CREATOR = new ParcelableCreatorFactory().creatorFor(Client.class);

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", getName());
			jsonObject.put("phone", getPhone());
			jsonObject.put("isCounterparty", isCounterparty());
			jsonObject.put("counterpartyName", getCounterpartyName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public void fromJson(JSONObject jsonObject) {
		try {
            if (jsonObject.has("name") && !jsonObject.isNull("name"))
				setName(jsonObject.getString("name"));

            if (jsonObject.has("phone") && !jsonObject.isNull("phone"))
				setPhone(jsonObject.getString("phone"));

			// getBoolean throws for a non-boolean value. Because the try wraps every field, that
			// ends parsing, and counterpartyName is then not read.
			if (jsonObject.has("isCounterparty") && !jsonObject.isNull("isCounterparty"))
				setCounterparty(jsonObject.getBoolean("isCounterparty"));

			if (jsonObject.has("counterpartyName") && !jsonObject.isNull("counterpartyName"))
				setCounterpartyName(jsonObject.getString("counterpartyName"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the counterpartyName
	 */
	public String getCounterpartyName() {
		return this.data.counterpartyName;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.data.name;
	}

	/**
	 * @return the phone
	 */
	public String getPhone() {
		return this.data.phone;
	}

	public String getDisplayName(Context context) {

		// For a counterparty, an empty counterparty name falls back to the localized counterparty
		// string. Name "A" with counterparty "B" gives "A (B)", and a client without a name gets
		// just "B".
		if (this.isCounterparty()) {
			String counterpartyName = this.getCounterpartyName();
			if (StringUtils.isEmpty(counterpartyName)) counterpartyName = context.getString(R.string.counterparty);
			if (this.hasName()) {
				return String.format("%s (%s)", this.getName(), counterpartyName);
			} else {
				return counterpartyName;
			}
		} else {
			// A non-counterparty returns the name as stored, which may be null or empty.
			return this.getName();
		}
	}

	public boolean hasName() {
		// An empty string counts as no name here, while hasPhone below treats an empty phone as
		// present because it checks only for null.
		return this.data.name != null && !this.data.name.isEmpty();
	}

	public Boolean hasPhone() {
		return this.data.phone != null;
	}

	/**
	 * @return the isCounterparty
	 */
	public boolean isCounterparty() {
		return this.data.counterparty;
	}

	/**
	 * @param isCounterparty
	 *            the isCounterparty to set
	 */
	public void setCounterparty(boolean isCounterparty) {
		this.data.counterparty = isCounterparty;
	}

	/**
	 * @param counterpartyName
	 *            the counterpartyName to set
	 */
	public void setCounterpartyName(String counterpartyName) {
		this.data.counterpartyName = counterpartyName;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.data.name = name;
	}

	/**
	 * @param phone
	 *            the phone to set
	 */
	public void setPhone(String phone) {
		this.data.phone = phone;
	}
}
