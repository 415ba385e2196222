/*
 * Stores one GPS satellite's id, signal-to-noise ratio and whether it was used in the position
 * fix, kept in a GpsSatelliteData record. It converts to and from JSON under the same camelCase
 * keys, so toJson output reads back through fromJson.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import entity.GpsSatelliteData;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;

public class GpsSatellite extends Model<GpsSatelliteData> {
    public static final Parcelable.Creator<GpsSatellite> CREATOR = new ParcelableCreatorFactory().creatorFor(GpsSatellite.class);

    public GpsSatellite() {
        data = new GpsSatelliteData();
    }

    public Integer getSatelliteId() {
        return data.id;
    }

    public float getSignalToNoiseRatio() {
        return data.signalToNoiseRatio;
    }

    public boolean isUsedInFix() {
        return data.usedInFix;
    }

    public void setId(int id) {
        data.id = id;
    }

    public void setSignalToNoiseRatio(float signalToNoiseRatio) {
        data.signalToNoiseRatio = signalToNoiseRatio;
    }

    public void setUsedInFix(boolean isUsedInFix) {
        data.usedInFix = isUsedInFix;
    }

    @Override
    public JSONObject toJson() {
        // A JSONException is printed, and the object filled so far is returned.
        JSONObject json = new JSONObject();
        try {
            json.put("id", data.id);
            json.put("usedInFix", data.usedInFix);
            json.put("signalToNoiseRatio", data.signalToNoiseRatio);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        // Only keys that are present and non-null overwrite values. A value of the wrong type
        // stops parsing at that key and leaves later values unchanged.
        try {
            if (json.has("id") && !json.isNull("id"))
                this.setId(json.getInt("id"));
            if (json.has("usedInFix") && !json.isNull("usedInFix"))
                this.setUsedInFix(json.getBoolean("usedInFix"));
            if(json.has("signalToNoiseRatio") && !json.isNull("signalToNoiseRatio"))
                this.setSignalToNoiseRatio((float)json.getDouble("signalToNoiseRatio"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
