/*
 * Holds one extra service line of an order in an OrderExtraData record and converts it to and from
 * JSON, parcels, invoice template text and display text. Values come in through fromJson or the
 * setters. calculateTotal adds the fixed price, a percentage of a base amount scaled by count, and
 * a rate price that it refreshes from the matching taximeter counter. renderTemplate feeds toJson
 * output into a template, and toString builds a price summary from the same fields. Two extras are
 * equal whenever their extraId matches, so lists and sets tell them apart by id alone.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;
import android.util.SparseArray;

import entity.OrderExtraData;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.JsonUtils;
import app.ui.Logger;
import app.ui.ParcelableCreatorFactory;
import app.ui.StringUtils;

import su.zenlebex.client305_MVGroupTechnologics.rentanex.counters.ExtraTaxCounter;

public class OrderExtra extends ParcelableJsonObject {

  /**
   * Creator built by the shared factory for this class; the base class writes the parcel as the
   * JSON text of toJson.
   */
  public static final Parcelable.Creator<OrderExtra> CREATOR = (new ParcelableCreatorFactory()).creatorFor(OrderExtra.class);

  /**
   * All state lives in this record; the data constructor keeps the record it is given, so other
   * holders of that record see every setter change.
   */
  public OrderExtraData data;

  public OrderExtra() {
    this.data = new OrderExtraData();
  }

  public void setEnabled(boolean enabled) {
    this.data.enabled = enabled;
  }

  public void setExtraId(int extraId) {
    this.data.extraId = extraId;
  }

  /**
   * A null GlobalExtra is ignored and leaves the current name fields as they were; otherwise its
   * short name and name overwrite the extra's own.
   */
  public void setGlobalExtra(GlobalExtra globalExtra) {
    if (globalExtra == null) {
      return;
    }

    this.data.globalExtra = globalExtra;
    this.data.shortName = globalExtra.getShortName();
    this.data.name = globalExtra.getName();
  }

  public void setName(String name) {
    this.data.name = name;
  }

  public void setPrice(BigDecimal price) {
    this.data.price = price;
  }

  public void setPricePercent(BigDecimal pricePercent) {
    this.data.pricePercent = pricePercent;
  }

  public void setRate(Rate rate) {
    this.data.rate = rate;
  }

  public void setRateId(Integer rateId) {
    this.data.rateId = rateId;
  }

  public void setRatePrice(BigDecimal ratePrice) {
    this.data.ratePrice = ratePrice;
  }

  public void setShortName(String shortName) {
    this.data.shortName = shortName;
  }

  public void setTotalPrice(BigDecimal totalPrice) {
    this.data.totalPrice = totalPrice;
  }

  @Override
  public JSONObject toJson() {
    JSONObject object = new JSONObject();

    // A null value such as price or rateId makes put drop the key, so fromJson later sees it as
    // absent; an exception is printed and the keys after it are left out.
    try {
      object.put("enabled", this.data.enabled);
      object.put("extraId", this.data.extraId);
      object.put("count", this.data.count);
      object.put("price", this.data.price);
      object.put("pricePercent", this.data.pricePercent);
      object.put("rateId", this.data.rateId);
      object.put("rate", this.data.rate != null ? this.data.rate.toJson() : null);
      object.put("ratePrice", this.data.ratePrice);
      object.put("totalPrice", this.data.totalPrice);
      object.put("shortName", this.data.shortName);
      object.put("name", this.data.name);
      object.put("globalExtra", this.data.globalExtra != null ? this.data.globalExtra.toJson() : null);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return object;
  }

  @Override
  public void fromJson(JSONObject object) {
    // Keys are read one by one; an exception, such as a non-numeric price, is printed and stops
    // reading, and the fields already set stay in place.
    try {
      if (object.has("enabled")) {
        this.setEnabled(object.getBoolean("enabled"));
      }

      if (object.has("extraId")) {
        this.setExtraId(object.getInt("extraId"));
      }

      // The extra_id key is read after extraId, so when both are present its value wins.
      if (object.has("extra_id")) {
        this.setExtraId(object.getInt("extra_id"));
      }

      if (object.has("count")) {
        this.setCount(object.getInt("count"));
      }

      if (object.has("price")) {
        this.setPrice(new BigDecimal(object.getString("price")));
      }

      if (object.has("pricePercent") && !object.isNull("pricePercent")) {
        this.setPricePercent(new BigDecimal(object.getString("pricePercent")));
      }

      if (object.has("rateId") && !object.isNull("rateId")) {
        this.setRateId(object.getInt("rateId"));
      }

      if (object.has("rate") && !object.isNull("rate")) {
        Rate rate = new Rate();
        rate.fromJson(object.getJSONObject("rate"));
        this.setRate(rate);
      }

      if (object.has("ratePrice") && !object.isNull("ratePrice")) {
        this.setRatePrice(new BigDecimal(object.getString("ratePrice")));
      }

      if (object.has("totalPrice") && !object.isNull("totalPrice")) {
        this.setTotalPrice(new BigDecimal(object.getString("totalPrice")));
      }

      if (object.has("shortName") && !object.isNull("shortName")) {
        this.setShortName(object.getString("shortName"));
      }

      if (object.has("name") && !object.isNull("name")) {
        this.setName(object.getString("name"));
      }

      // Read last, so the global extra's short name and name replace any shortName and name read
      // above.
      if (object.has("globalExtra") && !object.isNull("globalExtra")) {
        GlobalExtra globalExtra = new GlobalExtra();
        globalExtra.fromJson(object.getJSONObject("globalExtra"));
        this.setGlobalExtra(globalExtra);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public OrderExtra(JSONObject object)
  {
    // Starts from a fresh empty record before filling it from the object.
    this();
    this.fromJson(object);
  }

  @Override
  public boolean equals(Object other) {
    // Identity is the extra id alone; price, count and names are ignored, in line with hashCode.
    return other instanceof OrderExtra && (this.getExtraId() == ((OrderExtra)other).getExtraId());
  }

  @Override
  public int hashCode() {
    return this.getExtraId();
  }

  /**
   * Price must be set, while pricePercent and ratePrice may be null. Example: price 100,
   * pricePercent 10, count 2 and baseAmount 500 give 10 × 2 × 500 / 100 = 100.00, so the total is
   * 200.00 before any rate price. The counters array is keyed by extra id and holds
   * ExtraTaxCounter values.
   */
  public BigDecimal calculateTotal(BigDecimal baseAmount, SparseArray counters) {
    BigDecimal total = this.getPrice();
    BigDecimal count = new BigDecimal(this.getCount());
    if (this.getPricePercent() != null) {
      // Only the percentage part is rounded to two places, half up; the fixed price keeps its own
      // scale.
      total = total.add(this.getPricePercent().multiply(count).multiply(baseAmount).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
    }

    // Take the rate price from the taximeter counter of this extra, if there is one
    for(int i = 0; i < counters.size(); ++i) {
      int key = counters.keyAt(i);
      if (key == this.getExtraId()) {
        // Side effect: the counter amount is stored as this extra's rate price, so later toJson
        // and toString show it too.
        this.setRatePrice((((ExtraTaxCounter)counters.get(key)).getAmount()));
        break;
      }
    }

    if (this.getRatePrice() != null) {
      total = total.add(this.getRatePrice());
    }

    return total;
  }

  /**
   * Picks the print or screen invoice template and fills it with this extra's JSON text; a JSON
   * failure is logged and yields null.
   */
  public String renderTemplate(boolean forPrint) {
    String template;
    if (forPrint) {
      template = "assets/templates/invoice/print/extra";
    } else {
      template = "assets/templates/invoice/extra";
    }

    try {
      return StringUtils.fillTemplate(template, JsonUtils.toJsonString(this.toJson()));
    } catch (JSONException e) {
      Logger.error("OrderExtra", "Ошибка формирования json " + e.getStackTrace().toString());
      return null;
    }
  }

  public int getCount() {
    return this.data.count;
  }

  public boolean isEnabled() {
    return this.data.enabled;
  }

  public int getExtraId() {
    return this.data.extraId;
  }

  public GlobalExtra getGlobalExtra() {
    return this.data.globalExtra;
  }

  public String getName() {
    return this.data.name;
  }

  public BigDecimal getPrice() {
    return this.data.price;
  }

  public BigDecimal getPricePercent() {
    return this.data.pricePercent;
  }

  public Rate getRate() {
    return this.data.rate;
  }

  /**
   * Builds a price summary: the non-zero fixed price, the percent with a % sign and the rate price
   * rounded to two places, joined by " + ". Example: price 50, percent 10 and rate price 12.345
   * give "50 + 10% + 12.35"; with all three null or zero it returns "0".
   */
  @Override
  public String toString()
  {
    BigDecimal totalPrice = getTotalPrice();
    String totalText;
    String priceText;
    if ((totalPrice == null) || (getTotalPrice().signum() == 0)) {
      totalText = "";
    } else {
      totalText = String.format("%s", getTotalPrice().toString());
      if (!StringUtils.isEmpty(""))
      {
        return totalText;
      }
    }
    if ((getPrice() == null) || (getPrice().signum() == 0)) {
      priceText = "";
    } else {
      priceText = getPrice().toString();
    }
    if ((getPricePercent() != null) && (getPricePercent().signum() != 0))
    {
      final String percentStr = String.format("%s%%", getPricePercent().toString());
      if (StringUtils.isEmpty(priceText)) {
        priceText = percentStr;
      } else {
        priceText = priceText + " + " + percentStr;
      }
    }
    if ((getRatePrice() != null) && (getRatePrice().signum() != 0))
    {
      final String ratePriceStr = String.format("%s", getRatePrice().setScale(2, RoundingMode.HALF_UP).toString());
      if (StringUtils.isEmpty(priceText)) {
        priceText = ratePriceStr;
      } else {
        priceText = priceText + " + " + ratePriceStr;
      }
    }
    if (StringUtils.isEmpty(priceText)) {
      priceText = "0";
    }
    return priceText;
  }

  public Integer getRateId() {
    return this.data.rateId;
  }

  public BigDecimal getRatePrice() {
    return this.data.ratePrice;
  }

  public String getShortName() {
    return this.data.shortName;
  }

  public BigDecimal getTotalPrice() {
    return this.data.totalPrice;
  }

  public void setCount(int count) {
    this.data.count = count;
  }

  /**
   * Wraps the given record without copying it.
   */
  public OrderExtra(OrderExtraData data) {
    this.data = data;
  }
}
