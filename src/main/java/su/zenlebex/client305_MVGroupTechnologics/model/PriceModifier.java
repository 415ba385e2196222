/*
 * Represents a named price adjustment with an optional fixed amount and an optional percent,
 * stored in a PriceModifierData record. parseList turns a JSON object keyed by modifier name into
 * a list, writing each key into its entry as the name field before the JSON constructor reads it.
 * toJson writes amounts as plain decimal strings.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import entity.PriceModifierData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;

public class PriceModifier extends Model<PriceModifierData> {

  public static final Parcelable.Creator<PriceModifier> CREATOR = (new ParcelableCreatorFactory()).creatorFor(PriceModifier.class);

  public PriceModifier(PriceModifierData data) {
    this.data = data;
  }

  public PriceModifier(JSONObject object) {
    data = new PriceModifierData();
    fromJson(object);
  }

  // Each key of the object is a modifier name, its value holds the modifier fields
  public static List parseList(JSONObject object) {
    ArrayList list = new ArrayList();
    // A null object yields an empty list; entries whose value is not a JSON object are printed and
    // skipped.
    if (object != null) {
      Iterator keys = object.keys();

      while(keys.hasNext()) {
        String name = (String)keys.next();

        try {
          JSONObject modifier = object.getJSONObject(name);
          // This put changes the caller's nested object, adding the name key to it.
          modifier.put("name", name);
          list.add(new PriceModifier(modifier));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    return list;
  }

  @Override
  public JSONObject toJson() {
    JSONObject object = new JSONObject();

    try {
      object.put("name", data.name);
      // toPlainString avoids exponent notation, so 1E+2 is written as 100; a null amount or
      // percent drops its key.
      object.put("amount", data.amount != null ? data.amount.toPlainString() : null);
      object.put("percent", data.percent != null ? data.percent.toPlainString() : null);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return object;
  }

  @Override
  public void fromJson(JSONObject object) {
    try {
      // The name is required: without it getString throws and amount and percent are not read.
      this.setName(object.getString("name"));
      if (object.has("amount")) {
        this.setAmount(new BigDecimal(object.getString("amount")));
      }

      if (object.has("percent")) {
        this.setPercent(new BigDecimal(object.getString("percent")));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  public PriceModifier(String name, BigDecimal amount, BigDecimal percent) {
    data = new PriceModifierData();
    setAmount(amount);
    setPercent(percent);
    setName(name);
  }

  public BigDecimal getAmount() {
    return data.amount;
  }

  public String getName() {
    return data.name;
  }

  public BigDecimal getPercent() {
    return data.percent;
  }

  public void setAmount(BigDecimal amount) {
    data.amount = amount;
  }

  public void setName(String name) {
    data.name = name;
  }

  public void setPercent(BigDecimal percent) {
    data.percent = percent;
  }
}
