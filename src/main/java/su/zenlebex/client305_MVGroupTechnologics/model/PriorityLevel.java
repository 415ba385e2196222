/*
 * Holds a priority level's name, numeric value, background and foreground color strings and
 * description in a PriorityLevelData record. It maps them to the JSON keys name, value, bgcolor,
 * fgcolor and description. Reading skips absent or null keys and keeps the current values; a
 * JSONException stops reading the remaining keys.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import entity.PriorityLevelData;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;
import app.ui.StringUtils;

public class PriorityLevel extends ParcelableJsonObject {

  public static final Parcelable.Creator<PriorityLevel> CREATOR = (new ParcelableCreatorFactory()).creatorFor(PriorityLevel.class);

  public PriorityLevelData data;

  public PriorityLevel() {
    data = new PriorityLevelData();
  }

  @Override
  public JSONObject toJson() {
    JSONObject object = new JSONObject();

    try {
      object.put("name", getName());
      object.put("value", getValue());
      object.put("bgcolor", getBgColor());
      object.put("fgcolor", getFgColor());
      object.put("description", data.description);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return object;
  }

  @Override
  public void fromJson(JSONObject object) {
    try {
      if (object.has("name") && !object.isNull("name")) {
        this.setName(object.getString("name"));
      }

      if (object.has("value") && !object.isNull("value")) {
        // A value that is not numeric makes getDouble throw, which ends reading here.
        this.setValue(object.getDouble("value"));
      }

      if (object.has("bgcolor") && !object.isNull("bgcolor")) {
        this.setBgColor(object.getString("bgcolor"));
      }

      if (object.has("fgcolor") && !object.isNull("fgcolor")) {
        this.setFgColor(object.getString("fgcolor"));
      }

      if (object.has("description") && !object.isNull("description")) {
        this.setDescription(object.getString("description"));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  public String getBgColor() {
    return data.bgColor;
  }

  public String getFgColor() {
    return data.fgColor;
  }

  public String getName() {
    return data.name;
  }

  public double getValue() {
    return data.value;
  }

  /**
   * A level counts as empty when it has no code and its name is empty; this class's JSON methods
   * never read or write code.
   */
  public boolean isEmpty() {
    return data.code == null && StringUtils.isEmpty(data.name);
  }

  public void setBgColor(String bgColor) {
    data.bgColor = bgColor;
  }

  public void setFgColor(String fgColor) {
    data.fgColor = fgColor;
  }

  public void setName(String name) {
    data.name = name;
  }

  public void setValue(double value) {
    data.value = value;
  }

  public void setDescription(String description) {
    data.description = description;
  }

  /**
   * Wraps the given record without copying it.
   */
  public PriorityLevel(PriorityLevelData data) {
    this.data = data;
  }
}
