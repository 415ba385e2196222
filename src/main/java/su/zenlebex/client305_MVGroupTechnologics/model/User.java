/*
 * Keeps the driver's data in a single JSONObject and reads typed values out of it by the key
 * constants. fromJson merges: each incoming key overwrites the stored one, and keys not in the
 * update stay, so separate server messages can fill in different parts. toJson hands out a copy
 * made by printing and reparsing, so changes to that copy do not reach the stored values. Every
 * getter returns null for a key that is missing or holds JSON null.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;

/**
 * The driver as the server describes them (USR_JSON, USR_CODE, BLNC, BONUSACCOUNT): the values
 * under the keys below, merged as they come.
 */
public class User extends ParcelableJsonObject {
    public static final Parcelable.Creator<User> CREATOR = new ParcelableCreatorFactory().creatorFor(User.class);
    public static final String ID_KEY = "id";
    public static final String CODE_KEY = "code";
    public static final String NAME_KEY = "name";
    public static final String BALANCE = "balance";
    public static final String BONUS_BALANCE = "bonus";
    public static final String CITY_KEY = "city_id";
    public static final String SERVICE_KEY = "service_id";
    public static final String QUEUE_KEY = "queue_id";
    /** The driver's photo; a path on the server is made a full address. */
    public static final String URL_KEY = "photo";
    /** The driver's priority among the drivers. */
    public static final String PRIORITY_KEY = "priority";

    private JSONObject values = new JSONObject();

    public User() {
    }

    public User(String json) {
        fromJsonString(json);
    }

    public User(String code, Integer cityId, Integer serviceId, Integer driverId) {
        // put with a null Integer removes the key, so the matching getter then returns null.
        try {
            values.put(CODE_KEY, code);
            values.put(CITY_KEY, cityId);
            values.put(SERVICE_KEY, serviceId);
            values.put(ID_KEY, driverId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Merges the given values in. */
    @Override
    public void fromJson(JSONObject json) {
        try {
            Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // A JSON null value is copied as JSONObject.NULL. This makes the getters report
                // null afterwards, so an update can clear a value.
                values.put(key, json.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            // The copy is taken through text so the caller gets an object separate from values. If
            // parsing fails, an empty object is returned.
            return new JSONObject(values.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getUserId() {
        // The id is returned as text even when it is stored as a number: 42 gives "42".
        return values.isNull(ID_KEY) ? null : values.optString(ID_KEY);
    }

    public String getName() {
        return values.isNull(NAME_KEY) ? null : values.optString(NAME_KEY);
    }

    public String getCode() {
        return values.isNull(CODE_KEY) ? null : values.optString(CODE_KEY);
    }

    public Double getBalance() {
        return number(BALANCE);
    }

    public Double getBonus() {
        return number(BONUS_BALANCE);
    }

    public Double getPriority() {
        return number(PRIORITY_KEY);
    }

    public boolean hasImage() {
        return getImageUrl() != null && !getImageUrl().isEmpty();
    }

    public String getImageUrl() {
        return values.isNull(URL_KEY) ? null : values.optString(URL_KEY);
    }

    public Integer getCity() {
        return integer(CITY_KEY);
    }

    public Integer getService() {
        return integer(SERVICE_KEY);
    }

    public Integer getQueue() {
        return integer(QUEUE_KEY);
    }

    private Integer integer(String key) {
        // A value stored as text, such as "12", is converted to 12. One that cannot be read as a
        // number gives 0.
        return values.isNull(key) ? null : values.optInt(key);
    }

    private Double number(String key) {
        // A value that cannot be read as a number gives NaN, not null.
        return values.isNull(key) ? null : values.optDouble(key);
    }
}
