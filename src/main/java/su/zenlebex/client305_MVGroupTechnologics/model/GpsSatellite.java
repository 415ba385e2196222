package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;
import android.support.v4.media.a_2;

import entity.ModelData;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;

/**
 * Satellite state is held in data. fromJson reads the keys id, usedInFix and signalToNoiseRatio.
 */
public class GpsSatellite extends Model<ModelData> {
    public static final Parcelable.Creator<GpsSatellite> CREATOR = new ParcelableCreatorFactory().creatorFor(GpsSatellite.class);

    public Integer getSatelliteId() {
        a_2.a(data);
        throw null;
    }

    public float getSignalToNoiseRatio() {
        a_2.a(data);
        throw null;
    }

    public boolean isUsedInFix() {
        a_2.a(data);
        throw null;
    }

    public void setId(int id) {
        a_2.a(data);
        throw null;
    }

    public void setSignalToNoiseRatio(float signalToNoiseRatio) {
        a_2.a(data);
        throw null;
    }

    public void setUsedInFix(boolean isUsedInFix) {
        a_2.a(data);
        throw null;
    }

    @Override
    public JSONObject toJson() {
        a_2.a(data);
        throw null;
    }

    /**
     * Each key is optional, and absent or null keys are skipped. A JSONException is printed, not
     * thrown.
     */
    @Override
    public void fromJson(JSONObject json) {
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
