package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import entities.OrderRecord;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;

/**
 * An order. Its values are the JSON object the server sends for it (ORDJSON); they live in the
 * stored record (data) beside the record's own flags, so storing data stores the whole order.
 */
public class Order extends Model<OrderRecord> {
    public static final Parcelable.Creator<Order> CREATOR = new ParcelableCreatorFactory().creatorFor(Order.class);

    public Order() {
        this.data = new OrderRecord();
    }

    public Order(OrderRecord record) {
        this.data = record;
    }

    public Order(JSONObject json) {
        this();
        fromJson(json);
    }

    @Override
    public Integer getId() {
        return data.id;
    }

    /**
     * The order's values, with "id" holding the id the order is stored under.
     */
    public JSONObject getValues() {
        JSONObject values = new JSONObject();
        try {
            if (data.values != null) {
                values = new JSONObject(data.values);
            }
            values.put("id", data.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Copies each given value onto the order; values the argument does not name keep theirs. An
     * "id" that is not a number leaves the id as it was.
     */
    public void setValues(JSONObject values) {
        JSONObject merged = getValues();
        try {
            Iterator keys = values.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                merged.put(key, values.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data.id = merged.optInt("id", data.id);
        data.values = merged.toString();
    }

    @Override
    public void fromJson(JSONObject json) {
        setValues(json);
    }

    @Override
    public JSONObject toJson() {
        return getValues();
    }
}
