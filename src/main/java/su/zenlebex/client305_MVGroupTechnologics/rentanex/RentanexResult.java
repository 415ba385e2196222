/*
 * Holds a price split into base price, markup and discount as BigDecimal values, derives the
 * customer total from them, and converts itself to and from JSON through the ParcelableJsonObject
 * hooks it overrides.
 */
package su.zenlebex.client305_MVGroupTechnologics.rentanex;

import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;

import su.zenlebex.client305_MVGroupTechnologics.model.ParcelableJsonObject;

public class RentanexResult extends ParcelableJsonObject
{
    public static final Parcelable.Creator<RentanexResult> CREATOR = (new ParcelableCreatorFactory()).creatorFor(RentanexResult.class);
    public BigDecimal discount;
    public BigDecimal markup;
    public BigDecimal price;

    public RentanexResult(BigDecimal price, BigDecimal markup, BigDecimal discount)
    {
        this.price = price;
        this.markup = markup;
        this.discount = discount;
    }

    public final BigDecimal getPriceWithMarkup()
    {
        return price.add(markup);
    }

    public final BigDecimal getTotal()
    {
        // The total is price plus markup minus discount, floored at zero: 500 + 50 - 100 gives
        // 450, while 500 + 50 - 600 gives 0. All three fields must be non-null.
        return price.add(markup).subtract(discount).max(BigDecimal.ZERO);
    }

    @Override
    public void fromJson(JSONObject json)
    {
        try
        {
            // Absent or null keys keep the current value; each value is read as text, so a decimal
            // such as 0.1 is parsed exactly rather than through a double.
            if(json.has("price") && !json.isNull("price"))
                price = new BigDecimal(json.getString("price"));
            if(json.has("markup") && !json.isNull("markup"))
                markup = new BigDecimal(json.getString("markup"));
            if(json.has("discount") && !json.isNull("discount"))
                discount = new BigDecimal(json.getString("discount"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("price", price);
            json.put("markup", markup);
            json.put("discount", discount);
        } catch (JSONException e)
        {
            e.printStackTrace();
        } return json;
    }
}
