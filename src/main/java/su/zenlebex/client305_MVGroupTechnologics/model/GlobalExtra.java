/*
 * Wraps a GlobalExtraData record for an order extra priced by a fixed sum, a percentage, a rate or
 * a mix of these, and exposes it through accessors on that record. fromJson accepts both
 * snake_case and camelCase keys plus nested rate and icon objects. toJson writes snake_case only
 * and omits the rate object, so everything else it writes reads back through fromJson. describe
 * turns the pricing into display text, toOrderExtra copies it into a single-count OrderExtra
 * linked back to this object, and isAvailableFor filters by queue and access.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.content.Context;
import android.os.Parcelable;

import entity.GlobalExtraData;

import java.math.BigDecimal;

import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;
import app.ui.StringUtils;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;

public class GlobalExtra extends Model<GlobalExtraData> {
    public static final Parcelable.Creator<GlobalExtra> CREATOR = new ParcelableCreatorFactory().creatorFor(GlobalExtra.class);

    public GlobalExtra() {
        this.data = new GlobalExtraData();
    }

    public GlobalExtra(GlobalExtraData data) {
        this.data = data;
    }

    /**
     * Starts from a fresh record, so keys missing from json keep the GlobalExtraData defaults.
     */
    public GlobalExtra(JSONObject json) {
        this.data = new GlobalExtraData();
        fromJson(json);
    }

    public void setAccess(String access) {
        this.data.access = access;
    }

    public void setAllowMultiple(boolean allowMultiple) {
        this.data.allowMultiple = allowMultiple;
    }

    public void setDefault(boolean def) {
        this.data.isDefault = def;
    }

    /**
     * Returns the colour it stored, unchanged.
     */
    public String setIconColor(String iconColor) {
        this.data.iconColor = iconColor;
        return iconColor;
    }

    public void setIconName(String iconName) {
        this.data.iconName = iconName;
    }

    public void setId(int id) {
        this.data.id = id;
    }

    public void setMaxValue(Integer maxValue) {
        this.data.maxValue = maxValue;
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

    public void setQueueId(Integer queueId) {
        this.data.queueId = queueId;
    }

    public void setRate(Rate rate) {
        this.data.rate = rate;
    }

    public void setRateId(Integer rateId) {
        this.data.rateId = rateId;
    }

    public void setShortName(String shortName) {
        this.data.shortName = shortName;
    }

    /**
     * Joins the non-zero price, the non-zero percentage with a percent sign, and a rate text with
     * " + ", skipping null and zero parts. A rate object supplies its own description; without
     * one, a non-zero rateId shows the rate string resource. Example: price 100, percentage 5 and
     * no rate give "100 + 5%"; with nothing set the result is "0".
     */
    public String describe(Context baseContext) {
        String desc = "";
        if (getPrice() != null && getPrice().signum() != 0)
            desc = getPrice().toString();

        if (getPricePercent() != null && getPricePercent().signum() != 0) {
            String percentFormat = String.format("%s%%", getPricePercent().toString());
            if (StringUtils.isEmpty(desc))
                desc = percentFormat;
            else
                desc += " + " + percentFormat;
        }

        if (this.data.rate != null) {
            if (StringUtils.isEmpty(desc))
                desc = this.data.rate.getDescription(baseContext);
            else
                desc += " + " + this.data.rate.getDescription(baseContext);
        } else if (getRateId() != null && getRateId() != 0) {
            String rateText = getRate() != null ? getRate().toString() : baseContext.getString(R.string.rate);
            if (StringUtils.isEmpty(desc))
                desc = rateText;
            else
                desc += " + " + rateText;
        }
        if (StringUtils.isEmpty(desc))
            desc = "0";
        return desc;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            // JSONObject.put omits null fields. A failure is printed, and the partly filled object
            // is returned.
            result.put("id", this.data.id);
            result.put("name", this.data.name);
            result.put("short_name", this.data.shortName);
            result.put("price", this.data.price);
            result.put("price_percent", this.data.pricePercent);
            result.put("rate_id", this.data.rateId);
            result.put("queue_id", this.data.queueId);
            result.put("default", this.data.isDefault);
            result.put("access", this.data.access);
            result.put("allow_multiple", this.data.allowMultiple);
            result.put("max_value", this.data.maxValue);
            result.put("icon_name", this.data.iconName);
            result.put("icon_color", this.data.iconColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // extraId is read after id, so it wins when both are present.
            if (json.has("id") && !json.isNull("id")) {
                this.setId(json.getInt("id"));
            }
            if (json.has("extraId") && !json.isNull("extraId")) {
                this.setId(json.getInt("extraId"));
            }

            if (json.has("name") && !json.isNull("name")) {
                this.setName(json.getString("name"));
            }
            // For each remaining key pair, the snake_case key takes precedence; the camelCase key
            // is read only when the snake_case one is absent or null.
            if (json.has("short_name") && !json.isNull("short_name"))
                this.setShortName(json.getString("short_name"));
            else if (json.has("shortName") && !json.isNull("shortName"))
                this.setShortName(json.getString("shortName"));

            // Prices are read as text and turned into BigDecimal, so both numeric and quoted JSON
            // values work. Text that is not a number throws and ends the parse.
            if (json.has("price") && !json.isNull("price")) {
                this.setPrice(new BigDecimal(json.getString("price")));
            }
            if (json.has("price_percent") && !json.isNull("price_percent")) {
                this.setPricePercent(new BigDecimal(json.getString("price_percent")));
            } else if(json.has("pricePercent") && !json.isNull("pricePercent"))
                this.setPricePercent(new BigDecimal(json.getString("pricePercent")));

            if (json.has("rate_id") && !json.isNull("rate_id")) {
                this.setRateId(json.getInt("rate_id"));
            } else if (json.has("rateId") && !json.isNull("rateId"))
                this.setRateId(json.getInt("rateId"));

            // A nested rate object is parsed by Rate.fromJson and kept alongside rateId.
            if (json.has("rate") && !json.isNull("rate")) {
                Rate rate = new Rate();
                rate.fromJson(json.getJSONObject("rate"));
                this.setRate(rate);
            }

            if (json.has("queue_id") && !json.isNull("queue_id"))
                this.setQueueId(json.getInt("queue_id"));
            else if(json.has("queueId") && !json.isNull("queueId"))
                this.setQueueId(json.getInt("queueId"));

            if (json.has("default") && !json.isNull("default")) {
                this.setDefault(json.getBoolean("default"));
            }
            if (json.has("access") && !json.isNull("access")) {
                this.setAccess(json.getString("access"));
            }
            if (json.has("allow_multiple") && !json.isNull("allow_multiple"))
                this.setAllowMultiple(json.getBoolean("allow_multiple"));
            else if(json.has("allowMultiple") && !json.isNull("allowMultiple"))
                this.setAllowMultiple(json.getBoolean("allowMultiple"));

            if (json.has("max_value") && !json.isNull("max_value"))
                this.setMaxValue(json.getInt("max_value"));
            else if(json.has("maxValue") && !json.isNull("maxValue"))
                this.setMaxValue(json.getInt("maxValue"));
            if (json.has("icon_name") && !json.isNull("icon_name"))
                this.setIconName(json.getString("icon_name"));
            else if(json.has("iconName") && !json.isNull("iconName"))
                this.setIconName(json.getString("iconName"));
            if (json.has("icon_color") && !json.isNull("icon_color"))
                this.setIconColor(json.getString("icon_color"));
            else if(json.has("iconColor") && !json.isNull("iconColor"))
                this.setIconColor(json.getString("iconColor"));
            // The nested icon object is read last and overrides the flat icon keys. Its name and
            // color are both read, and a missing one throws, leaving that part at its earlier
            // value.
            if (json.has("icon") && !json.isNull("icon")) {
                JSONObject icon = json.getJSONObject("icon");
                this.setIconName(icon.getString("name"));
                this.setIconColor(icon.getString("color"));
            }
        } catch (Exception e) {
            // Any exception ends parsing at that key, and the keys read before it stay applied.
            e.printStackTrace();
        }
    }

    public String getAccess() {
        return this.data.access;
    }

    public boolean isAllowMultiple() {
        return this.data.allowMultiple;
    }

    public boolean isDefault() {
        return this.data.isDefault;
    }

    /**
     * Falls back to white when no colour is set or the colour is empty.
     */
    public String getIconColor() {
        if(this.data.iconColor != null && !this.data.iconColor.isEmpty())
            return this.data.iconColor;

        return "#ffffff";
    }

    public String getIconName() {
        return this.data.iconName;
    }

    public String getName() {
        return this.data.name;
    }

    /**
     * The count starts at 1, and the rate object is copied only when present.
     */
    public OrderExtra toOrderExtra() {
        OrderExtra orderExtra = new OrderExtra();
        orderExtra.setExtraId((Integer) this.getId());
        orderExtra.setCount(1);
        orderExtra.setPrice(this.getPrice());
        orderExtra.setPricePercent(this.getPricePercent());
        orderExtra.setRateId(this.getRateId());
        if (this.getRate() != null)
            orderExtra.setRate(this.getRate());
        orderExtra.setGlobalExtra(this);
        return orderExtra;
    }

    public BigDecimal getPrice() {
        return this.data.price;
    }

    public BigDecimal getPricePercent() {
        return this.data.pricePercent;
    }

    /**
     * Renders describe with the application-wide context from App.
     */
    @Override
    public String toString() {
        return describe(App.getAppContext());
    }

    public Integer getQueueId() {
        return this.data.queueId;
    }

    public Rate getRate() {
        return this.data.rate;
    }

    public Integer getRateId() {
        return this.data.rateId;
    }

    public String getShortName() {
        return this.data.shortName;
    }

    /**
     * An extra with no queue matches any queueId, including null. An extra with a queue needs an
     * equal non-null queueId. access must contain all or driver as a substring, so a value such as
     * drivers qualifies, while null or empty access never does. Both conditions must hold.
     */
    public boolean isAvailableFor(Integer queueId) {
        boolean queueIdMatch = false;
        if (getQueueId() != null && queueId != null)
            queueIdMatch = getQueueId().equals(queueId);
        else if (getQueueId() == null)
            queueIdMatch = true;

        boolean access = false;
        if (!StringUtils.isEmpty(getAccess()) && (getAccess().contains("all") || getAccess().contains("driver")))
            access = true;

        return queueIdMatch && access;
    }
}
