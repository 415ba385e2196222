/*
 * Holds a single bonus balance and moves it to and from JSON under the key "balance".
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;

public class BonusAccount extends ParcelableJsonObject {
	private double balance;

    public static final Parcelable.Creator<BonusAccount> CREATOR = new ParcelableCreatorFactory().creatorFor(BonusAccount.class);

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // The balance is written even when it is zero.
            jsonObject.put("balance", getBalance());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        try {
            // getDouble throws when the key is missing or not numeric; the exception is printed
            // and the previous balance stays.
            setBalance(jsonObject.getDouble("balance"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * @return the balance
	 */
    public double getBalance() {
		return this.balance;
	}

	/**
	 * @param balance the balance to set
	 */
    public void setBalance(double balance) {
		this.balance = balance;
	}
}
