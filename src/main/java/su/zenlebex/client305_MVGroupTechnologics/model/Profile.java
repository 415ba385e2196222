package su.zenlebex.client305_MVGroupTechnologics.model;

import org.json.JSONObject;

/**
 * A work profile the driver may choose (PROFILESTATUS): {"id", "name", "score", "latitude",
 * "longitude"}, with its distance from the driver once sorted.
 */
public class Profile {
    private final JSONObject json;
    private Double distance;

    public Profile(JSONObject json) {
        this.json = json;
    }

    public Integer getId() {
        return json.optInt("id");
    }

    public String getName() {
        return json.isNull("name") ? null : json.optString("name");
    }

    /** How well the profile suits the driver; only a scored profile is proposed. */
    public Double getScore() {
        return json.isNull("score") ? null : json.optDouble("score");
    }

    public double getLatitude() {
        return json.optDouble("latitude", 0);
    }

    public double getLongitude() {
        return json.optDouble("longitude", 0);
    }

    /** Metres from the driver, or null when the driver's place is unknown. */
    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public JSONObject toJson() {
        return json;
    }
}
