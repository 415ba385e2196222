/*
 * Replaces distance pricing with a fixed amount: the distance amount is fixAmount whatever dist
 * holds, the time amount is zero, and stand time counts only when fixed is true. The inherited
 * getAmount therefore sums fixAmount and any stand charge. setFixAmount changes the price later,
 * and the JSON stores fix_amount but not the fixed flag.
 */
package su.zenlebex.client305_MVGroupTechnologics.rentanex.counters;

import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONObject;

import app.ui.Logger;
import app.ui.ParcelableCreatorFactory;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.Rate;

public class FixTaxCounter extends TaxCounter
{
    public static final Parcelable.Creator<FixTaxCounter> CREATOR = (new ParcelableCreatorFactory()).creatorFor(FixTaxCounter.class);
    public BigDecimal fixAmount;
    public boolean fixed;

    public FixTaxCounter(Order order, Rate rate, BigDecimal fixAmount, boolean fixed)
    {
        // The sort key is always 0 for this counter.
        super(order, rate, 0);
        this.fixAmount = BigDecimal.ZERO;
        this.fixed = false;
        Logger.info("skat", (new StringBuilder()).append("\u0421\u043E\u0437\u0434\u0430\u0435\u043C \u0444\u0438\u043A\u0441\u0438\u0440\u043E\u0432\u0430\u043D\u043D\u044B\u0439 \u0441\u0447\u0435\u0442\u0447\u0438\u043A \u043D\u0430 \u0442\u0430\u0440\u0438\u0444 ").append(rate.getName()).toString());
        this.fixAmount = fixAmount;
        this.fixed = fixed;
    }

    @Override
    public void fromJson(JSONObject json)
    {
        super.fromJson(json);
        try
        {
            // A missing key or an unparsable value leaves fixAmount as it was; the exception is
            // printed, not thrown.
            if(json.has("fix_amount"))
                fixAmount = new BigDecimal(json.getString("fix_amount"));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public BigDecimal getDistanceAmount()
    {
        return fixAmount;
    }

    @Override
    public BigDecimal getTimeAmount()
    {
        return BigDecimal.ZERO;
    }

    @Override
    public int incrementStand()
    {
        // When not fixed, standTime is left unchanged and 0 is returned, so the stand amount keeps
        // its earlier value, which is 0 for a newly constructed counter.
        if(fixed)
        {
            return super.incrementStand();
        } else
        {
            Logger.info("skat", "\u041D\u0435 \u0443\u0447\u0438\u0442\u044B\u0432\u0430\u0435\u043C \u0441\u0442\u043E\u044F\u043D\u043A\u0443 \u043D\u0430 \u0444\u0438\u043A\u0441 \u0442\u0430\u0440\u0438\u0444\u0435");
            return 0;
        }
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = super.toJson();
        try
        {
            json.put("fix_amount", fixAmount);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public void setFixAmount(BigDecimal fixAmount)
    {
        Logger.info("skat", (new StringBuilder()).append("\u041E\u0431\u043D\u043E\u0432\u043B\u044F\u0435\u043C \u0444\u0438\u043A\u0441 \u0441\u0447\u0435\u0442\u0447\u0438\u043A. \u041D\u043E\u0432\u0430\u044F \u0446\u0435\u043D\u0430: ").append(fixAmount).toString());
        // Only the stored amount changes; stand time and the fixed flag are kept.
        this.fixAmount = fixAmount;
    }

}
