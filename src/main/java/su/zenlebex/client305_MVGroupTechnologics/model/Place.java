/*
 * Models an address point: street, city, region, house, entrance, apartment, floor, an optional
 * name, coordinates, and a fixed or percentage markup, all held in a PlaceData record. fromJson
 * accepts both a layout with separate markup fields and a single markup field with a percent flag,
 * and toJson writes a form that one of these paths reads back. formatAddress turns the fields into
 * one line of text with localized labels, which toString also uses through the application
 * context. The coordinate helpers treat missing coordinates as absent.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;

import entity.PlaceData;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;
import app.ui.StringUtils;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;

public class Place extends ParcelableJsonObject {

  public static final Parcelable.Creator<Place> CREATOR = (new ParcelableCreatorFactory()).creatorFor(Place.class);

  /**
   * The PlaceData constructor keeps the given record, so setter changes show through to its other
   * holders.
   */
  public PlaceData data;

  public Place() {
    data = new PlaceData();
  }

  public void setLatitude(Double latitude) {
    data.latitude = latitude;
  }

  public void setLongitude(Double longitude) {
    data.longitude = longitude;
  }

  public void setMarkupFixed(BigDecimal markupFixed) {
    data.markupFixed = markupFixed;
  }

  /**
   * Non-empty names are trimmed, while null and empty values are stored as given; street, house
   * and entrance follow the same rule, floor and apartment are stored untrimmed.
   */
  public void setName(String name) {
    if (name != null) {
      if (!StringUtils.isEmpty(name)) {
        name = name.trim();
      }
    }

    data.name = name;
  }

  public void setMarkupPercent(BigDecimal markupPercent) {
    data.markupPercent = markupPercent;
  }

  public void setRegionName(String regionName) {
    data.regionName = regionName;
  }

  public void setStreet(String street) {
    if (street != null) {
      if (!StringUtils.isEmpty(street)) {
        street = street.trim();
      }
    }

    data.street = street;
  }

  /**
   * Order is city, street, then labeled house, floor, apartment and entrance, then the region in
   * parentheses. Example: city "C", street "S", house "5" and region "R" give "C, S, <house label
   * with 5> (R)". With neither street nor city the result is empty, and the other parts are
   * dropped even if set.
   */
  public String formatAddress(Context context) {
    if (data == null) {
      return "";
    } else {
      String text = "";
      if (data.street != null) {
        text = data.street;
      }

      if (!StringUtils.isEmpty(data.cityName)) {
        text = text.isEmpty() ? data.cityName : String.format("%s, %s", data.cityName, text);
      }

      if (text.isEmpty()) {
        return text;
      } else {
        if (!StringUtils.isEmpty(data.house)) {
          // Each label is a string resource used as a format pattern that takes the field value.
          text = String.format("%s, %s", text, String.format(Locale.US, context.getString(R.string.house), data.house));
        }

        if (!StringUtils.isEmpty(data.floor)) {
          text = String.format("%s, %s", text, String.format(Locale.US, context.getString(R.string.floor), data.floor));
        }

        if (!StringUtils.isEmpty(data.apartment)) {
          text = String.format("%s, %s", text, String.format(Locale.US, context.getString(R.string.apartment), data.apartment));
        }

        if (!StringUtils.isEmpty(data.entrance)) {
          text = String.format("%s, %s", text, String.format(Locale.US, context.getString(R.string.place_entrance), data.entrance));
        }

        if (!StringUtils.isEmpty(data.regionName)) {
          text = String.format("%s (%s)", text, data.regionName);
        }

        return text;
      }
    }
  }

  @Override
  public JSONObject toJson() {
    JSONObject object = new JSONObject();

    try {
      // Null coordinates or a null street make put drop the key; the string fields below are
      // written only when non-empty, and markups only when positive.
      object.put("latitude", data.latitude);
      object.put("longitude", data.longitude);
      object.put("street", data.street);
      if (data.cityName != null && !data.cityName.isEmpty()) {
        object.put("cityName", data.cityName);
      }

      if (data.regionName != null && !data.regionName.isEmpty()) {
        object.put("regionName", data.regionName);
      }

      if (data.house != null && !data.house.isEmpty()) {
        object.put("house", data.house);
      }

      if (data.entrance != null && !data.entrance.isEmpty()) {
        object.put("entrance", data.entrance);
      }

      if (data.apartment != null && !data.apartment.isEmpty()) {
        object.put("apartment", data.apartment);
      }

      if (data.floor != null && !data.floor.isEmpty()) {
        object.put("floor", data.floor);
      }

      if (data.name != null && !data.name.isEmpty()) {
        object.put("name", data.name);
      }

      if (data.markupFixed != null && data.markupFixed.signum() > 0) {
        // A positive fixed markup goes under both markup and markupFixed. If markupPercent is also
        // written, fromJson reads both separate fields; otherwise it takes the markup branch with
        // no percent flag and restores the value as fixed.
        object.put("markup", data.markupFixed);
        object.put("markupFixed", data.markupFixed);
      }

      if (data.markupPercent != null && data.markupPercent.signum() > 0) {
        object.put("markupPercent", data.markupPercent);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return object;
  }

  @Override
  public void fromJson(JSONObject object) {
    // Any failure, such as a non-numeric markup, is printed and stops reading the later keys.
    try {
      if (object.has("name") && !object.isNull("name")) {
        this.setName(object.getString("name"));
      }

      if (object.has("cityName") && !object.isNull("cityName")) {
        this.setCityName(object.getString("cityName"));
      }

      if (object.has("regionName") && !object.isNull("regionName")) {
        this.setRegionName(object.getString("regionName"));
      }

      if (object.has("street") && !object.isNull("street")) {
        this.setStreet(object.getString("street"));
      }

      if (object.has("house") && !object.isNull("house")) {
        this.setHouse(object.getString("house"));
      }

      // Entrance falls back to the porch key when entrance is missing or null.
      if (object.has("entrance") && !object.isNull("entrance")) {
        this.setEntrance(object.getString("entrance"));
      } else if (object.has("porch") && !object.isNull("porch")) {
        this.setEntrance(object.getString("porch"));
      }

      if (object.has("apartment") && !object.isNull("apartment")) {
        this.setApartment(object.getString("apartment"));
      }

      if (object.has("floor") && !object.isNull("floor")) {
        this.setFloor(object.getString("floor"));
      }

      if (object.has("latitude") && !object.isNull("latitude")) {
        this.setLatitude(object.getDouble("latitude"));
      }

      if (object.has("longitude") && !object.isNull("longitude")) {
        this.setLongitude(object.getDouble("longitude"));
      }

      // The presence of markupPercent, even as null, selects this branch, and markupFixed is read
      // alongside it; a bare markup key is then ignored.
      if (object.has("markupPercent")) {
        if (object.has("markupPercent") && !object.isNull("markupPercent")) {
          this.setMarkupPercent(new BigDecimal(object.getString("markupPercent")));
        }

        if (object.has("markupFixed") && !object.isNull("markupFixed")) {
          this.setMarkupFixed(new BigDecimal(object.getString("markupFixed")));
        }
      } else if (object.has("markup") && !object.isNull("markup")) {
        boolean inPercent;
        if (object.has("isMarkupInPercent") && !object.isNull("isMarkupInPercent")) {
          inPercent = object.getBoolean("isMarkupInPercent");
        } else {
          inPercent = false;
        }

        if (inPercent) {
          this.setMarkupPercent(new BigDecimal(object.getString("markup")));
        } else {
          this.setMarkupFixed(new BigDecimal(object.getString("markup")));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Argument order is longitude first, then latitude.
   */
  public Place(Double longitude, Double latitude){
    data = new PlaceData();
    data.longitude = longitude;
    data.latitude = latitude;
  }

  public Place(PlaceData data) {
    this.data = data;
  }


  /**
   * Treats x as longitude and y as latitude and returns the plain squared difference in degrees,
   * with no square root. Example: a place at (0, 0) and point (3, 4) give 25. Missing coordinates
   * give 0.0, the same as an exact match.
   */
  public double distanceSquared(PointF point) {
    return this.getLongitude() != null && this.getLatitude() != null ? (point.x - this.getLongitude()) * (point.x - this.getLongitude()) + (point.y - this.getLatitude()) * (point.y - this.getLatitude()) : 0.0D;
  }

  public String getHouse() {
    return data.house;
  }

  public Double getLatitude() {
    return data.latitude;
  }

  public Double getLongitude() {
    return data.longitude;
  }

  public BigDecimal getMarkupFixed() {
    return data.markupFixed;
  }

  public String getName() {
    return data.name;
  }

  public BigDecimal getMarkupPercent() {
    return data.markupPercent;
  }

  public String getStreet() {
    return data.street;
  }

  public boolean hasCoordinates() {
    // A coordinate of exactly 0.0 counts as missing, like null.
    return this.getLongitude() != null && this.getLatitude() != null && this.getLongitude() != 0.0D && this.getLatitude() != 0.0D;
  }

  /**
   * Zero and negative markups count as none, matching the rule toJson uses for writing.
   */
  public boolean hasMarkupFixed() {
    return data != null && data.markupFixed != null && data.markupFixed.signum() > 0;
  }

  @Override
  public String toString() {
    // Uses the application context to resolve the localized labels.
    return this.formatAddress(App.getAppContext());
  }

  public boolean hasMarkupPercent() {
    return data != null && data.markupPercent != null && data.markupPercent.signum() > 0;
  }

  public void setApartment(String apartment) {
    data.apartment = apartment;
  }

  public void setCityName(String cityName) {
    data.cityName = cityName;
  }

  public void setEntrance(String entrance) {
    if (entrance != null) {
      if (!StringUtils.isEmpty(entrance)) {
        entrance = entrance.trim();
      }
    }

    data.entrance = entrance;
  }

  public void setFloor(String floor) {
    data.floor = floor;
  }

  public void setHouse(String house) {
    if (house != null) {
      if (!StringUtils.isEmpty(house)) {
        house = house.trim();
      }
    }

    data.house = house;
  }
}
