/*
 * Prices a global extra as a counter: it adds the rate's base price to the inherited distance,
 * stand and time amounts and lifts the sum to the rate's minimum price. It carries the GlobalExtra
 * in its JSON and shows the extra's short name in invoice templates instead of the rate name.
 */
package su.zenlebex.client305_MVGroupTechnologics.rentanex.counters;

import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;

import su.zenlebex.client305_MVGroupTechnologics.model.GlobalExtra;
import su.zenlebex.client305_MVGroupTechnologics.model.Rate;

public class ExtraTaxCounter extends TaxCounter
{
    public static final Parcelable.Creator<ExtraTaxCounter> CREATOR = (new ParcelableCreatorFactory()).creatorFor(ExtraTaxCounter.class);
    private GlobalExtra globalExtra;

    public ExtraTaxCounter(GlobalExtra globalExtra, Rate rate, int sortKey)
    {
        super(null, rate, sortKey);
        this.globalExtra = globalExtra;
    }

    public ExtraTaxCounter(JSONObject json)
    {
        // super(json) runs the overridden fromJson below, which sets globalExtra before this body;
        // the field has no initializer, so that value is kept.
        super(json);
    }

    // Never less than the rate's minimum price.
    @Override
    public BigDecimal getAmount()
    {
        BigDecimal sum = BigDecimal.ZERO.add(super.getAmount()).add(rate.getBasePrice());
        BigDecimal amount = sum;
        // Example: amounts of 60 plus a base price of 20 give 80; with a minimum of 100 the result
        // is 100, and with a minimum of 50 it stays 80.
        if(sum.compareTo(rate.getMinimumPrice()) <= 0)
            amount = rate.getMinimumPrice();
        return amount;
    }

    public GlobalExtra getGlobalExtra()
    {
        return globalExtra;
    }

    @Override
    public void fromJson(JSONObject json)
    {
        super.fromJson(json);
        try
        {
            if(json.has("globalExtra"))
                globalExtra = new GlobalExtra(json.getJSONObject("globalExtra"));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = super.toJson();
        try
        {
            // A null globalExtra throws here; the catch prints it, and the result keeps only the
            // base fields.
            json.put("globalExtra", globalExtra.toJson());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected JSONObject toTemplateJson()
    {
        JSONObject json = super.toTemplateJson();
        try
        {
            // globalExtra must be set here, since a null one throws past the JSONException
            // handler.
            json.put("name", getGlobalExtra().getShortName());
        } catch (JSONException e)
        {
            TaxCounter.logError(rate, (new StringBuilder()).append("\u041E\u0448\u0438\u0431\u043A\u0430 \u0444\u043E\u0440\u043C\u0438\u0440\u043E\u0432\u0430\u043D\u0438\u044F json ").append(e.getStackTrace().toString()).toString());
        }
        return json;
    }

}
