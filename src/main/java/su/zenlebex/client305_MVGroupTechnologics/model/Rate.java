/*
 * Holds one tariff's settings (prices as BigDecimal; distances, minutes and percents as numbers)
 * and converts them to and from JSON under the same key names. fromJson merges: a key that is
 * present and not null replaces its field, and anything else keeps the field's value. A nested
 * standingRate object becomes a new Rate parsed the same way. The helpers decimal and decimals do
 * the BigDecimal parsing for fromJson. round turns an amount into a whole number of rounding
 * steps, and the remaining methods read or set single fields.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.content.Context;
import android.os.Parcelable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;
import app.ui.StringUtils;

import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * A tariff: the prices and free allowances the taximeter counters charge by. Distances are in km,
 * times in minutes; a key missing from the JSON keeps its value.
 */
public class Rate extends ParcelableJsonObject implements Serializable {
    public static final Parcelable.Creator<Rate> CREATOR = new ParcelableCreatorFactory().creatorFor(Rate.class);

    private Integer id;
    private String name;
    private boolean fixed;
    private boolean metered;
    /**
     * The prices start at zero and timeUnitMinutes starts at 1. A tariff read from JSON that lacks
     * those keys therefore still holds these values, because fromJson keeps a field whose key is
     * missing.
     */
    private BigDecimal fixedPrice = BigDecimal.ZERO;
    private boolean roundingEnabled;
    private BigDecimal roundingStep = BigDecimal.ZERO;
    private BigDecimal longGeofencePrice = BigDecimal.ZERO;
    private BigDecimal shortGeofencePrice = BigDecimal.ZERO;
    /** Minutes the client is waited for free. */
    private int waitMinutes;
    /** For a fixed rate: the rate its standing is priced by. */
    private Rate standingRate;
    private BigDecimal distancePrice = BigDecimal.ZERO;
    /**
     * The double fields are read with optDouble, falling back to the current value. A JSON null or
     * text that is not a number also gives that fallback, so the field is kept.
     */
    private double includedDistance;
    private double distanceThreshold;
    private BigDecimal overThresholdDistancePrice = BigDecimal.ZERO;
    /** Ascending zone bounds in km, with the price per km of each zone. */
    private ArrayList<BigDecimal> distanceZoneBounds = new ArrayList<>();
    private ArrayList<BigDecimal> distanceZonePrices = new ArrayList<>();
    private double markupPercent;
    private BigDecimal standPrice = BigDecimal.ZERO;
    private double freeStandMinutes;
    private BigDecimal timePrice = BigDecimal.ZERO;
    private int timeUnitMinutes = 1;
    private int freeTimeUnits;
    private BigDecimal waitPrice = BigDecimal.ZERO;
    private BigDecimal basePrice = BigDecimal.ZERO;
    private BigDecimal minimumPrice = BigDecimal.ZERO;

    /**
     * JSONObject.put with a null value removes the key instead of storing it. A null id, name or
     * standingRate is therefore left out, and reading the output back with fromJson keeps whatever
     * the target already held for those fields.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("fixed", fixed);
            json.put("metered", metered);
            json.put("fixedPrice", fixedPrice);
            json.put("roundingEnabled", roundingEnabled);
            json.put("roundingStep", roundingStep);
            json.put("longGeofencePrice", longGeofencePrice);
            json.put("shortGeofencePrice", shortGeofencePrice);
            json.put("waitMinutes", waitMinutes);
            // The standing rate is written as a nested object built by its own toJson, which is
            // the shape fromJson expects under this key.
            json.put("standingRate", standingRate != null ? standingRate.toJson() : null);
            json.put("distancePrice", distancePrice);
            json.put("includedDistance", includedDistance);
            json.put("distanceThreshold", distanceThreshold);
            json.put("overThresholdDistancePrice", overThresholdDistancePrice);
            // Each list is wrapped in a JSONArray built from the list's elements, one array entry
            // per zone.
            json.put("distanceZoneBounds", new JSONArray(distanceZoneBounds));
            json.put("distanceZonePrices", new JSONArray(distanceZonePrices));
            json.put("markupPercent", markupPercent);
            json.put("standPrice", standPrice);
            json.put("freeStandMinutes", freeStandMinutes);
            json.put("timePrice", timePrice);
            json.put("timeUnitMinutes", timeUnitMinutes);
            json.put("freeTimeUnits", freeTimeUnits);
            json.put("waitPrice", waitPrice);
            json.put("basePrice", basePrice);
            json.put("minimumPrice", minimumPrice);
        } catch (JSONException e) {
            // A NaN or infinite double, such as markupPercent, makes put throw. The puts after it
            // are then skipped, and the object built so far is returned.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        // Fields are assigned in this order. A JSONException part way through leaves the earlier
        // fields updated and the later ones at their old values.
        try {
            // Checking has and isNull first means a key holding JSON null keeps the old id, rather
            // than making getInt throw.
            if (json.has("id") && !json.isNull("id"))
                id = json.getInt("id");
            if (json.has("name") && !json.isNull("name"))
                name = json.getString("name");
            fixed = json.optBoolean("fixed", fixed);
            metered = json.optBoolean("metered", metered);
            fixedPrice = decimal(json, "fixedPrice", fixedPrice);
            roundingEnabled = json.optBoolean("roundingEnabled", roundingEnabled);
            roundingStep = decimal(json, "roundingStep", roundingStep);
            longGeofencePrice = decimal(json, "longGeofencePrice", longGeofencePrice);
            shortGeofencePrice = decimal(json, "shortGeofencePrice", shortGeofencePrice);
            waitMinutes = json.optInt("waitMinutes", waitMinutes);
            // Only a key that holds an object replaces standingRate; a missing or null key keeps
            // the old one. The new Rate starts from the field defaults, not from the previous
            // standing rate's values, so keys absent from the nested object fall back to zero,
            // false or 1.
            if (json.optJSONObject("standingRate") != null) {
                standingRate = new Rate();
                standingRate.fromJson(json.getJSONObject("standingRate"));
            }
            distancePrice = decimal(json, "distancePrice", distancePrice);
            includedDistance = json.optDouble("includedDistance", includedDistance);
            distanceThreshold = json.optDouble("distanceThreshold", distanceThreshold);
            overThresholdDistancePrice = decimal(json, "overThresholdDistancePrice", overThresholdDistancePrice);
            // decimals returns a freshly built list when the key is present, so a list handed out
            // earlier by getDistanceZoneBounds keeps its old contents.
            distanceZoneBounds = decimals(json, "distanceZoneBounds", distanceZoneBounds);
            distanceZonePrices = decimals(json, "distanceZonePrices", distanceZonePrices);
            markupPercent = json.optDouble("markupPercent", markupPercent);
            standPrice = decimal(json, "standPrice", standPrice);
            freeStandMinutes = json.optDouble("freeStandMinutes", freeStandMinutes);
            timePrice = decimal(json, "timePrice", timePrice);
            timeUnitMinutes = json.optInt("timeUnitMinutes", timeUnitMinutes);
            freeTimeUnits = json.optInt("freeTimeUnits", freeTimeUnits);
            waitPrice = decimal(json, "waitPrice", waitPrice);
            basePrice = decimal(json, "basePrice", basePrice);
            minimumPrice = decimal(json, "minimumPrice", minimumPrice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is read as text and parsed with new BigDecimal(String). Text that is not a number
     * throws NumberFormatException, which the catch in fromJson does not take, so it reaches the
     * caller.
     */
    private static BigDecimal decimal(JSONObject json, String key, BigDecimal current) throws JSONException {
        return json.has(key) && !json.isNull(key) ? new BigDecimal(json.getString(key)) : current;
    }

    /**
     * Each array element is read as text and parsed, so [10, 20.5] gives 10 and 20.5. An empty
     * array gives an empty list, meaning no zones, while a missing or null key keeps the current
     * list.
     */
    private static ArrayList<BigDecimal> decimals(JSONObject json, String key, ArrayList<BigDecimal> current) throws JSONException {
        if (!json.has(key) || json.isNull(key))
            return current;
        JSONArray array = json.getJSONArray(key);
        ArrayList<BigDecimal> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(new BigDecimal(array.getString(i)));
        return list;
    }

    /**
     * The tariff's name, or the word for a tariff when it has none.
     */
    public String getDescription(Context context) {
        return StringUtils.isEmpty(name) ? context.getString(R.string.rate) : name;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getDistancePrice() {
        return distancePrice;
    }

    public double getIncludedDistance() {
        return includedDistance;
    }

    public double getDistanceThreshold() {
        return distanceThreshold;
    }

    public BigDecimal getOverThresholdDistancePrice() {
        return overThresholdDistancePrice;
    }

    /**
     * The count comes from the bounds list alone.
     */
    public int getDistanceZoneCount() {
        return distanceZoneBounds.size();
    }

    public ArrayList getDistanceZoneBounds() {
        return distanceZoneBounds;
    }

    public List getDistanceZonePrices() {
        return distanceZonePrices;
    }

    public double getMarkupPercent() {
        return markupPercent;
    }

    public BigDecimal getStandPrice() {
        return standPrice;
    }

    public double getFreeStandMinutes() {
        return freeStandMinutes;
    }

    public BigDecimal getTimePrice() {
        return timePrice;
    }

    public int getTimeUnitMinutes() {
        return timeUnitMinutes;
    }

    public int getFreeTimeUnits() {
        return freeTimeUnits;
    }

    public BigDecimal getWaitPrice() {
        return waitPrice;
    }

    public BigDecimal getBasePrice() {
        return basePrice;
    }

    public BigDecimal getMinimumPrice() {
        return minimumPrice;
    }

    public Integer getId() {
        return id;
    }

    /** A fixed price for the trip, with standing and waiting charged on top. */
    public boolean isFixed() {
        return fixed;
    }

    /** Counted by the taximeter. */
    public boolean isMetered() {
        return metered;
    }

    public BigDecimal getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(BigDecimal fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public boolean hasMinPrice() {
        // Only a positive minimum counts; a zero or negative minimumPrice means the tariff has
        // none.
        return minimumPrice.signum() > 0;
    }

    public boolean isRoundingEnabled() {
        return roundingEnabled;
    }

    public BigDecimal getRoundingStep() {
        return roundingStep;
    }

    /**
     * The amount rounded to the nearest whole step, half up: with a step of 5, 102.50 gives 105.
     */
    public BigDecimal round(BigDecimal amount) {
        // The step must be nonzero, since dividing by zero throws ArithmeticException. The
        // result's scale follows the step's scale: 102.50 with a step of 5.00 gives 21 × 5.00 =
        // 105.00.
        return amount.divide(roundingStep, 0, RoundingMode.HALF_UP).multiply(roundingStep);
    }

    public BigDecimal getLongGeofencePrice() {
        return longGeofencePrice;
    }

    public BigDecimal getShortGeofencePrice() {
        return shortGeofencePrice;
    }

    public int getWaitMinutes() {
        return waitMinutes;
    }

    public void setStandingRate(Rate standingRate) {
        this.standingRate = standingRate;
    }
}
