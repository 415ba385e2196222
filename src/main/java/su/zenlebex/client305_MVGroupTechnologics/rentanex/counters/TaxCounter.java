/*
 * Accumulates one trip's meters and its stand, total and wait seconds against a Rate, and prices
 * them. The static calc methods turn a raw quantity and a rate into money, and the instance
 * getters feed the counter's own totals into them. getAmount adds distance, stand and time, while
 * wait is priced separately. toJson and fromJson persist the rate and the counts, and
 * toDetailsJson feeds toTemplateJson, whose display text renderTemplate fills in. Subclasses
 * override the getters and template hooks to change pricing or labels.
 */
package su.zenlebex.client305_MVGroupTechnologics.rentanex.counters;

import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.JsonUtils;
import app.ui.ParcelableCreatorFactory;
import app.ui.StringUtils;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.ParcelableJsonObject;
import su.zenlebex.client305_MVGroupTechnologics.model.Rate;

public class TaxCounter extends ParcelableJsonObject
{
    /**
     * Uses 14 significant digits with half-up rounding for intermediate divisions; without a
     * context, a quotient that never terminates, such as 1/60, would make BigDecimal.divide throw.
     */
    protected static final MathContext MATH_CONTEXT = new MathContext(14, RoundingMode.HALF_UP);
    public static final Parcelable.Creator<TaxCounter> CREATOR = (new ParcelableCreatorFactory()).creatorFor(TaxCounter.class);
    public double dist;
    public boolean enabled;
    public Order order;
    public Rate rate;
    public int sortKey;
    public int standTime;
    public int totalTime;
    public int waitTime;

    public TaxCounter(JSONObject json)
    {
        // Defaults are set before fromJson, so keys missing from the JSON stay zero; a subclass's
        // fromJson also runs here, before that subclass's field initializers.
        enabled = false;
        dist = 0.0D;
        standTime = 0;
        totalTime = 0;
        waitTime = 0;
        sortKey = 0;
        fromJson(json);
    }

    public TaxCounter(Order order, Rate rate, int sortKey)
    {
        enabled = false;
        dist = 0.0D;
        standTime = 0;
        totalTime = 0;
        waitTime = 0;
        this.order = order;
        this.rate = rate;
        this.sortKey = sortKey;
    }

    public static BigDecimal calcDistanceAmount(int meters, Rate rate)
    {
        // Meters become kilometres truncated to three decimals: 12345 m is 12.345 km.
        BigDecimal km = BigDecimal.valueOf(meters).divide(BigDecimal.valueOf(1000L), 3, RoundingMode.DOWN);
        BigDecimal amount;
        // Flat pricing: the included kilometres are free, then distancePrice applies up to the
        // threshold and the over-threshold price beyond it; a threshold of 0 or less turns the
        // second price off. Example: 12.345 km with 2 included, a threshold of 5 and prices of 10
        // and 8 gives 10.345 paid km, so 5 x 10 + 5.345 x 8 = 92.76.
        if(rate.getDistanceZoneCount() == 0)
        {
            BigDecimal paidKm = km.subtract(new BigDecimal(rate.getIncludedDistance()));
            if(rate.getDistanceThreshold() > 0 && km.doubleValue() > rate.getDistanceThreshold() && paidKm.compareTo(new BigDecimal(rate.getDistanceThreshold())) > 0)
            {
                BigDecimal thresholdAmount = (new BigDecimal(rate.getDistanceThreshold())).multiply(rate.getDistancePrice());
                amount = paidKm.subtract(new BigDecimal(rate.getDistanceThreshold())).multiply(rate.getOverThresholdDistancePrice()).add(thresholdAmount);
            } else
                amount = paidKm.max(BigDecimal.ZERO).multiply(rate.getDistancePrice());
        } else
        {
            // Zone pricing: the stretch below the first bound, minus the included kilometres,
            // costs distancePrice, and each zone passed is charged at its own price. Example:
            // bounds 5 and 10, prices 8 and 6, 2 included, distancePrice 10 and 12.345 km give 3 x
            // 10 = 30, plus zone 0 at 5 x 8 = 40.00, plus zone 1 at 2.345 x 6 = 14.07, for a total
            // of 84.07.
            ArrayList bounds = rate.getDistanceZoneBounds();
            amount = km.min((BigDecimal)bounds.get(0)).subtract(BigDecimal.valueOf(rate.getIncludedDistance())).max(BigDecimal.ZERO).multiply(rate.getDistancePrice());
            // Last zone whose lower bound has been passed
            int lastZone = -1;
            for(int zone = 0; zone < rate.getDistanceZoneCount(); zone++)
            {
                // The comparison is strict, so at exactly 10 km in the example zone 1 is not
                // entered and adds nothing.
                if(((BigDecimal)rate.getDistanceZoneBounds().get(zone)).compareTo(km) < 0)
                    lastZone = zone;
            }
            BigDecimal zonesAmount = BigDecimal.ZERO;
            if(lastZone != -1)
            {
                for(int zone = 0; zone < lastZone; zone++)
                {
                    zonesAmount = zonesAmount.add(((BigDecimal)rate.getDistanceZoneBounds().get(zone + 1)).subtract((BigDecimal)rate.getDistanceZoneBounds().get(zone)).multiply((BigDecimal)rate.getDistanceZonePrices().get(zone)).setScale(2, RoundingMode.HALF_UP));
                }
                zonesAmount = zonesAmount.add(km.subtract((BigDecimal)rate.getDistanceZoneBounds().get(lastZone)).multiply((BigDecimal)rate.getDistanceZonePrices().get(lastZone)).setScale(2, RoundingMode.HALF_UP));
            }
            amount = amount.add(zonesAmount);
        }
        // A markup percent is applied on top and rounded to cents: 84.07 with 10 percent gives
        // 92.477, so 92.48. Without a markup, the flat-mode result keeps its raw scale.
        if(rate.getMarkupPercent() > 0)
            amount = amount.multiply(BigDecimal.valueOf(100 + rate.getMarkupPercent())).divide(BigDecimal.valueOf(100L),  MATH_CONTEXT).setScale(2, RoundingMode.HALF_UP);
        return amount;
    }

    public static BigDecimal calcStandAmount(int seconds, Rate rate)
    {
        // Stand time is charged per fractional minute after the free minutes: 330 s with 2 free
        // minutes at 5 per minute is (5.5 - 2) x 5 = 17.50, and anything within the free minutes
        // costs 0.
        return (new BigDecimal(seconds)).divide(BigDecimal.valueOf(60L), MATH_CONTEXT).subtract(BigDecimal.valueOf(rate.getFreeStandMinutes()), MATH_CONTEXT).max(BigDecimal.ZERO).multiply(rate.getStandPrice()).setScale(2, MATH_CONTEXT.getRoundingMode());
    }

    public static BigDecimal calcTimeAmount(int seconds, Rate rate)
    {
        // Time is charged per started unit after the free units: 1000 s with 5-minute units and 1
        // free unit is 3.33 - 1 = 2.33, rounded up to 3 units and multiplied by the unit price. A
        // unit length of 0 makes the division throw.
        return (new BigDecimal(seconds)).divide(BigDecimal.valueOf(60L).multiply(BigDecimal.valueOf(rate.getTimeUnitMinutes())), MATH_CONTEXT).subtract(BigDecimal.valueOf(rate.getFreeTimeUnits())).max(BigDecimal.ZERO).setScale(0, RoundingMode.UP).multiply(rate.getTimePrice()).setScale(2, MATH_CONTEXT.getRoundingMode());
    }

    public static BigDecimal calcWaitAmount(int seconds, Rate rate)
    {
        // Waiting has no free period and is charged per fractional minute: 90 s at 4 per minute
        // gives 6.00.
        return BigDecimal.valueOf(seconds).multiply(rate.getWaitPrice(), MATH_CONTEXT).divide(BigDecimal.valueOf(60L), 2, MATH_CONTEXT.getRoundingMode());
    }

    public static void logError(Rate rate, String message)
    {
    }

    public double addDist(double d)
    {
        dist = dist + d;
        return dist;
    }

    public String describe()
    {
        return String.format("Rate: %s, dist %.2f, standtime %d(%d), alltime %d(%d)", new Object[] {
            rate.getName(), Double.valueOf(dist), Integer.valueOf(standTime), Integer.valueOf(standTime / 60), Integer.valueOf(totalTime), Integer.valueOf(totalTime / 60)
        });
    }

    @Override
    public void fromJson(JSONObject json)
    {
        // All keys share one try, so a key that fails to read skips every key after it; enabled
        // and order are never read.
        try {
            if(json.has("rate"))
            {
                Rate parsedRate = new Rate();
                parsedRate.fromJson(json.getJSONObject("rate"));
                rate = parsedRate;
            }
            if(json.has("dist"))
                dist = json.getDouble("dist");
            if(json.has("standTime"))
                standTime = json.getInt("standTime");
            if(json.has("totalTime"))
                totalTime = json.getInt("totalTime");
            if(json.has("waitTime"))
                waitTime = json.getInt("waitTime");
            if(json.has("sortKey"))
                sortKey = json.getInt("sortKey");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public BigDecimal getAmount()
    {
        // The wait amount is not part of this sum.
        return getDistanceAmount().add(getStandAmount()).add(getTimeAmount());
    }

    public BigDecimal getDistanceAmount()
    {
        // The fractional part of the meters is dropped: 1234.9 m is priced as 1234 m.
        return calcDistanceAmount((int)dist, rate);
    }

    public Rate getRate()
    {
        return rate;
    }

    public String getRateName()
    {
        return rate.getName();
    }

    public BigDecimal getStandAmount()
    {
        return calcStandAmount(standTime, rate);
    }

    public String getStandTimeText()
    {
        return StringUtils.formatMinutesSeconds(standTime);
    }

    public BigDecimal getTimeAmount()
    {
        return calcTimeAmount(totalTime, rate);
    }

    public String getTotalTimeText()
    {
        return StringUtils.formatMinutesSeconds(totalTime);
    }

    public BigDecimal getWaitAmount()
    {
        return calcWaitAmount(waitTime, rate);
    }

    public String getWaitTimeText()
    {
        return StringUtils.formatMinutesSeconds(waitTime);
    }

    public int incrementStand()
    {
        // Each call adds one second, the unit the calc methods expect.
        standTime = standTime + 1;
        return standTime;
    }

    public int incrementTotalTime()
    {
        totalTime = totalTime + 1;
        return totalTime;
    }

    public int incrementWait()
    {
        waitTime = waitTime + 1;
        return waitTime;
    }

    public String renderTemplate(boolean forPrint)
    {
        String s;
        if(forPrint)
            s = "assets/templates/invoice/print/counters";
        else
            s = "assets/templates/invoice/counters";
        try
        {
            // On a JSON error null is returned, so callers must handle null.
            s = StringUtils.fillTemplate(s, JsonUtils.toJsonString(toTemplateJson()));
        } catch (JSONException e)
        {
            logError(rate, (new StringBuilder()).append("\u041E\u0448\u0438\u0431\u043A\u0430 \u0444\u043E\u0440\u043C\u0438\u0440\u043E\u0432\u0430\u043D\u0438\u044F json ").append(e.getStackTrace().toString()).toString());
            s = null;
        }
        return s;
    }

    public JSONObject toDetailsJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("stand", standTime);
            // Amounts are formatted with an English locale so the decimal separator is always a
            // dot, whatever the device locale.
            json.put("standAmount", String.format(Locale.ENGLISH, "%.2f", new Object[] {
                getStandAmount()
            }));
            json.put("time", totalTime);
            json.put("timeAmount", String.format(Locale.ENGLISH, "%.2f", new Object[] {
                getTimeAmount()
            }));
            json.put("dist", dist);
            json.put("distAmount", String.format(Locale.ENGLISH, "%.2f", new Object[] {
                getDistanceAmount()
            }));
            json.put("amount", getAmount());
            json.put("sort", sortKey);
        } catch (JSONException e)
        {
            logError(rate, (new StringBuilder()).append("\u041E\u0448\u0438\u0431\u043A\u0430 \u0444\u043E\u0440\u043C\u0438\u0440\u043E\u0432\u0430\u043D\u0438\u044F json ").append(e.getStackTrace().toString()).toString());
        }
        return json;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            // A null rate is left out, and order and enabled are not stored, so a counter rebuilt
            // from this JSON has a null order.
            if(rate != null)
                json.put("rate", rate.toJson());
            json.put("dist", dist);
            json.put("standTime", standTime);
            json.put("totalTime", totalTime);
            json.put("waitTime", waitTime);
            json.put("sortKey", sortKey);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }

    protected JSONObject toTemplateJson()
    {
        // Overwrites the detail values in place with display text: 12340 m becomes "12.34" km, and
        // the stand and total seconds become minutes-and-seconds text. A failing step leaves the
        // later keys in their raw form.
        JSONObject json = toDetailsJson();
        try
        {
            json.put("name", getRateName());
            json.put("dist", String.format(Locale.ENGLISH, "%.2f", new Object[] {
                Double.valueOf(json.getDouble("dist") / 1000D)
            }));
            json.put("stand", StringUtils.formatMinutesSeconds(json.getInt("stand")));
            json.put("time", StringUtils.formatMinutesSeconds(json.getInt("time")));
            json.put("amount", String.format(Locale.ENGLISH, "%.2f", new Object[] {
                Double.valueOf(json.getDouble("amount"))
            }));
        } catch (JSONException e)
        {
            logError(rate, (new StringBuilder()).append("\u041E\u0448\u0438\u0431\u043A\u0430 \u0444\u043E\u0440\u043C\u0438\u0440\u043E\u0432\u0430\u043D\u0438\u044F json ").append(e.getStackTrace().toString()).toString());
        }
        return json;
    }

}
