/*
 * Carries one snapshot of the taximeter as public fields and converts it to and from JSON. fare is
 * derived as cost divided by 100, and it is set in the full constructor and in fromJson. toJson
 * does not write fare, so a reader rebuilds it from cost.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;

/**
 * The taximeter's figures for an order, sent to the screens each second (state 5): the cost in
 * hundredths, the distance in metres, the trip, wait and stand seconds, the tariff. Before the
 * meter starts it carries the order's countdown as minus the seconds left, in standTime.
 */
public class TaximeterData extends ParcelableJsonObject implements Serializable {
    public static final Parcelable.Creator<TaximeterData> CREATOR = new ParcelableCreatorFactory().creatorFor(TaximeterData.class);

    public Integer orderId;
    public boolean countdown;
    public boolean paused;
    public boolean running;
    public float speed;
    public long cost;
    public float distance;
    public int tripTime;
    public int waitTime;
    public int standTime;
    public Integer tariffId;
    public String longGeofencePrice;
    public String shortGeofencePrice;
    public String tariffName;
    /** The cost as money. */
    public double fare;

    /**
     * Leaves every field at its Java default (nulls, false, zeros, fare 0) until fromJson fills
     * it.
     */
    public TaximeterData() {
    }

    /**
     * tariffId arrives as an int here, so a snapshot built this way always has a tariff id.
     */
    public TaximeterData(Integer orderId, boolean countdown, boolean paused, boolean running, float speed, long cost,
            float distance, int tripTime, int waitTime, int standTime, int tariffId, String longGeofencePrice,
            String shortGeofencePrice, String tariffName) {
        this.orderId = orderId;
        this.countdown = countdown;
        this.paused = paused;
        this.running = running;
        this.speed = speed;
        this.cost = cost;
        this.distance = distance;
        this.tripTime = tripTime;
        this.waitTime = waitTime;
        this.standTime = standTime;
        this.tariffId = tariffId;
        this.longGeofencePrice = longGeofencePrice;
        this.shortGeofencePrice = shortGeofencePrice;
        this.tariffName = tariffName;
        // Dividing by 100.0 keeps the hundredths: cost 12345 gives fare 123.45, whereas integer
        // division would give 123.
        this.fare = cost / 100.0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null orderId, tariffId or string is removed by put, so it is absent from the
            // output. A NaN or infinite speed or distance makes put throw, which stops the chain
            // and leaves the later keys out.
            json.put("orderId", orderId).put("countdown", countdown).put("paused", paused).put("running", running)
                    .put("speed", speed).put("cost", cost).put("distance", distance).put("tripTime", tripTime)
                    .put("waitTime", waitTime).put("standTime", standTime).put("tariffId", tariffId)
                    .put("longGeofencePrice", longGeofencePrice).put("shortGeofencePrice", shortGeofencePrice)
                    .put("tariffName", tariffName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        // isNull is true for a missing key as well, so an absent orderId reads back as null rather
        // than 0.
        orderId = json.isNull("orderId") ? null : json.optInt("orderId");
        countdown = json.optBoolean("countdown");
        paused = json.optBoolean("paused");
        running = json.optBoolean("running");
        speed = (float) json.optDouble("speed", 0);
        // A missing cost reads as 0, which makes fare 0 below.
        cost = json.optLong("cost");
        distance = (float) json.optDouble("distance", 0);
        tripTime = json.optInt("tripTime");
        waitTime = json.optInt("waitTime");
        standTime = json.optInt("standTime");
        tariffId = json.isNull("tariffId") ? null : json.optInt("tariffId");
        // A missing key gives null here, matching the keys toJson leaves out for null strings.
        longGeofencePrice = json.optString("longGeofencePrice", null);
        shortGeofencePrice = json.optString("shortGeofencePrice", null);
        tariffName = json.optString("tariffName", null);
        fare = cost / 100.0;
    }
}
