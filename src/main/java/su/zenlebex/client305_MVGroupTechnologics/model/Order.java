package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import entities.OrderRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;

import su.zenlebex.client305_MVGroupTechnologics.util.GeoPoint;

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

    /**
     * Sets one value; null removes it.
     */
    private void putValue(String key, Object value) {
        JSONObject values = getValues();
        try {
            values.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data.values = values.toString();
    }

    private static Place readPlace(JSONObject json) {
        if (json == null) {
            return null;
        }
        Place place = new Place();
        place.fromJson(json);
        return place;
    }

    /**
     * The route: the source, the stops on the way and the destination, each kept as a place's JSON
     * in the values. A getter reads a new Place each time, so a change to it is kept only once it
     * is handed to the setter. An order has a route when it has a source.
     */
    public boolean hasRoute() {
        return getValues().has("source");
    }

    public Place getSource() {
        return readPlace(getValues().optJSONObject("source"));
    }

    public void setSource(Place source) {
        putValue("source", source != null ? source.toJson() : null);
    }

    public boolean hasDestination() {
        return getValues().has("destination");
    }

    public Place getDestination() {
        return readPlace(getValues().optJSONObject("destination"));
    }

    public void setDestination(Place destination) {
        putValue("destination", destination != null ? destination.toJson() : null);
    }

    public boolean hasViaPlaces() {
        return !getViaPlaces().isEmpty();
    }

    /**
     * The stops between source and destination in route order; empty when there are none.
     */
    public List<Place> getViaPlaces() {
        List<Place> places = new ArrayList<>();
        JSONArray via = getValues().optJSONArray("viaPlaces");
        for (int i = 0; via != null && i < via.length(); i++) {
            places.add(readPlace(via.optJSONObject(i)));
        }
        return places;
    }

    public void setViaPlaces(List<Place> viaPlaces) {
        JSONArray via = new JSONArray();
        for (Place place : viaPlaces) {
            via.put(place.toJson());
        }
        putValue("viaPlaces", via);
    }

    @Override
    public void fromJson(JSONObject json) {
        setValues(json);
    }

    @Override
    public JSONObject toJson() {
        return getValues();
    }

    /**
     * The point the driver goes to: the source's, when it has coordinates.
     */
    public boolean hasCoordinates() {
        return hasRoute() && getSource().hasCoordinates();
    }

    public GeoPoint getCoordinates() {
        return hasCoordinates() ? new GeoPoint(getSource().getLatitude(), getSource().getLongitude(), null) : null;
    }
}
