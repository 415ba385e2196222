/*
 * Wraps an order together with an integer mode and a timeout timestamp in a PendingOrderData
 * record, and round-trips the three values through JSON. The three-argument constructor fills a
 * new record, fromJson overwrites only the keys that are present and non-null, and toJson writes
 * them back under the same key names.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import entity.PendingOrderData;

import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;

public class PendingOrder extends Model<PendingOrderData> {

  public static final Parcelable.Creator<PendingOrder> CREATOR = (new ParcelableCreatorFactory()).creatorFor(PendingOrder.class);

  /**
   * Always builds a new record, so all three values are set before any JSON is read.
   */
  public PendingOrder(Order order, int mode, long timeoutTimestamp)
  {
    data = new PendingOrderData();
    data.order = order;
    data.mode = mode;
    data.timeoutTimestamp = timeoutTimestamp;
  }

  @Override
  public JSONObject toJson() {
    JSONObject object = new JSONObject();

    try {
      // The order is written first; if it is null the exception is printed and mode and timestamp
      // are left out as well.
      object.put("order", data.order.toJson());
      object.put("mode", data.mode);
      object.put("timeoutTimestamp", data.timeoutTimestamp);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return object;
  }

  @Override
  public void fromJson(JSONObject object) {
    try {
      if (object.has("order") && !object.isNull("order")) {
        // The nested order is rebuilt through Order's JSON constructor; absent or null keys keep
        // the current values.
        this.setOrder(new Order(object.getJSONObject("order")));
      }

      if (object.has("mode") && !object.isNull("mode")) {
        this.setMode(object.getInt("mode"));
      }

      if (object.has("timeoutTimestamp") && !object.isNull("timeoutTimestamp")) {
        this.setTimeoutTimestamp(object.getLong("timeoutTimestamp"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public int getMode() {
    return data.mode;
  }

  public Order getOrder() {
    return data.order;
  }

  public long getTimeoutTimestamp() {
    return data.timeoutTimestamp;
  }

  public void setMode(int mode) {
    data.mode = mode;
  }

  public void setOrder(Order order) {
    data.order = order;
  }

  public void setTimeoutTimestamp(long timeoutTimestamp) {
    data.timeoutTimestamp = timeoutTimestamp;
  }
}
