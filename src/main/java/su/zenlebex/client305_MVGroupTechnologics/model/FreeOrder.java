/*
 * Models an order that is read from a pipe-separated text line or from JSON, with public fields
 * alongside getters and setters. parseFromString splits the line and fills the fields in order. It
 * splits the amount field into a base amount, a discount and margins, then calls computeTotal,
 * which adds each adjustment through parseAdjustment. Extras listed on the line are matched
 * against a caller-supplied GlobalExtra list, and their short names are appended to the comment.
 * toJson and fromJson use the same keys, but neither carries total, weight or note, so total has
 * to be recomputed after reading JSON.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.graphics.Color;
import android.location.Location;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.Logger;
import app.ui.ParcelableCreatorFactory;
import app.ui.StringUtils;

public class FreeOrder extends ParcelableJsonObject {
    /**
     * The amount after discount and margins. Only computeTotal sets it: it stays null until
     * computeTotal runs, and computeTotal resets it to null when amount is empty.
     */
    public BigDecimal total;
    /**
     * The discount taken from the amount field without its minus sign, either a fixed sum such as
     * 500 or a percentage such as 7%.
     */
    public String discount;
    /**
     * Set from parts[16] when parsing a line, and written to JSON as isAbandoned.
     */
    public boolean abandoned;

    public void setAbandoned(boolean abandoned) {
        this.abandoned = abandoned;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCounterparty(String counterparty) {
        this.counterparty = counterparty;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }

    public void setForegroundColor(Integer foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setMargin(String margin) {
        this.margin = margin;
    }

    public void setMarginPercent(String marginPercent) {
        this.marginPercent = marginPercent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegionId(Integer regionId) {
        this.regionId = regionId;
    }

    public void setRegtime(String regtime) {
        this.regtime = regtime;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    /**
     * Идентификатор заказа
     */
    public Integer orderId;
    /**
     * Идентификатор региона
     */
    public Integer regionId;
    /**
     * Маржа
     */
    public String margin;
    /**
     * Маржа в процентах
     */
    public String marginPercent;
    public String counterparty;

    /**
     * Parcel creator built by the shared factory for this class, which unparceling relies on.
     */
    public static final Parcelable.Creator<FreeOrder> CREATOR = new ParcelableCreatorFactory().creatorFor(FreeOrder.class);
    /**
     * Сумма
     */
    public String amount;
    /**
     * Адреc отправления
     */
    public String src;
    /**
     * Адреc назначения
     */
    public String dst;
    /**
     * Комментарий заказчика
     */
    public String comment;
    /**
     * Имя заказчика
     */
    public String name;
    /**
     * Время регистрации
     */
    public String regtime;
    public String service;
    /**
     * Широта
     */
    public float latitude = 0f;
    /**
     * Долгота
     */
    public float longitude = 0f;
    /**
     * Расстояние
     */
    public float distance = 0f;

    /**
     * Colours hold ARGB ints from Color.parseColor; they are null when the field is absent or not
     * a valid colour.
     */
    public Integer foregroundColor = null;
    public Integer backgroundColor = null;
    /**
     * Parsed from parts[11]; null when the line has fewer fields, and never read from or written
     * to JSON.
     */
    public Double weight;
    /**
     * Holds each GlobalExtra the line references, once per extra whatever its count; fromJson
     * appends to this list.
     */
    public ArrayList<GlobalExtra> extras = new ArrayList<GlobalExtra>();
    /**
     * Stays empty unless parts[17] is non-empty; it is not carried through JSON.
     */
    public String note = "";

    /**
     * With parse false every field keeps its default, so the caller fills it through setters.
     * globalExtras is used only when the line has an extras field.
     */
    public FreeOrder(String source, boolean parse, List<GlobalExtra> globalExtras) {
        if (!parse) {
            return;
        }
        parseFromString(source, globalExtras);
    }

    public FreeOrder(String json) {
        fromJsonString(json);
    }

    /**
     * The first character is the sign and is dropped; any sign other than a leading minus counts
     * as positive. A percent form also drops its last character and takes that share of amount.
     * Example: amount 7000 with -7% gives 7, then 7000×7 = 49000, moved two places to 490.00,
     * negated to -490.00; +300 simply gives 300.
     */
    private BigDecimal parseAdjustment(BigDecimal amount, String adjustment) {
        char sign = adjustment.charAt(0);
        BigDecimal result;
        if (adjustment.contains("%")) {
            BigDecimal value = new BigDecimal(adjustment.substring(1, adjustment.length() - 1));
            result = amount.multiply(value).movePointLeft(2);
        } else {
            result = new BigDecimal(adjustment.substring(1));
        }
        return sign == '-' ? result.negate() : result;
    }

    /**
     * Заполнение заказа из строки.
     * Параметры перечисления разделены |
     * Отдельный элемент может содержать разделитель, это делается экранированием хекс-кода разделителя:
     * 007C - |
     * 003B - ;
     */
    public void parseFromString(String line, List<GlobalExtra> globalExtras) {
        // Fields are split first and unescaped afterwards, so an escaped separator survives inside
        // its field. split drops trailing empty fields, so a line ending in empty fields yields
        // fewer parts, and the length checks below treat those fields as absent.
        String[] parts = line.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            String decodedPart = parts[i].replace("\\u007C", "|");
            decodedPart = decodedPart.replace("\\u003B", ";");
            parts[i] = decodedPart;
        }

        Logger.log("FreeOrder", "Создаем свободный заказ по строке " + line + " кол-во параметров: " + parts.length + " " + Arrays.toString(parts));

        // Первый параметр - это идентификатор заказа
        this.orderId = Integer.parseInt(parts[0]);

        // 2-ой параметр - id региона
        this.regionId = Integer.parseInt(parts[1]);

        // 3-й параметр может содержать как просто сумму, так и сумму с маржой: 7000+7%, 5000+7000 или скидку 7000-7%, 5000-7000
        String amountWithBonus = parts[2];
        // The text before the first plus is the amount. In 5000+300+5% the third piece goes to
        // marginPercent and the second to margin. In 7000+7% the second piece is a percentage, so
        // it goes to marginPercent and margin stays unset. A percent second piece overwrites any
        // third piece.
        if (amountWithBonus.contains("+")) {
            String[] amountWithBonusSplit = amountWithBonus.split("\\+");
            if (amountWithBonusSplit.length > 2) {
                this.marginPercent = amountWithBonusSplit[2];
            }

            if (amountWithBonusSplit[1].contains("%")) {
                this.marginPercent = amountWithBonusSplit[1];
            } else {
                this.margin = amountWithBonusSplit[1];
            }

            amountWithBonus = amountWithBonusSplit[0];
        }

        // The discount is split off after the margins are removed, so 7000-7%+500 gives amount
        // 7000, discount 7% and margin 500. Only the piece after the first minus is kept.
        if (amountWithBonus.contains("-")) {
            String[] amountWithBonusSplit = amountWithBonus.split("-");
            amountWithBonus = amountWithBonusSplit[0];
            this.discount = amountWithBonusSplit[1];
        }

        this.amount = amountWithBonus;

        // When nothing precedes the sign, as in -500, amount falls back to the raw field and total
        // is not computed, although discount or margins may already be set.
        if (StringUtils.isEmpty(amount)) {
            this.amount = parts[2];
        } else {
            computeTotal();
        }

        // 4-й параметр - адрес отправления
        this.src = parts[3];
        // 5-й параметр - адрес назначения
        this.dst = (parts.length > 4) ? parts[4] : "";
        // 6-й - комменарий к заказу
        this.comment = (parts.length > 5) ? parts[5] : "";
        // 7-й - имя заказчика
        this.name = (parts.length > 6) ? parts[6] : "";
        // 8-й и 9-й - широта и долгота
        if (parts.length > 7) {
            // If parsing fails here, a coordinate that was not yet assigned keeps its previous
            // value. For example, a line with exactly eight fields sets latitude and then fails on
            // the missing longitude.
            try {
                this.latitude = Float.parseFloat(parts[7]);
                this.longitude = Float.parseFloat(parts[8]);
            } catch (Exception e) {
                Logger.log("FreeOrder", "FreeOrderModel empty lat lon");
            }
        }

        // 10-й - время регистрации
        this.regtime = (parts.length > 9) ? parts[9] : "";
        this.service = (parts.length > 10) ? parts[10] : "";
        // A weight that is present but not numeric throws out of parseFromString, which leaves
        // every later field unset.
        this.weight = (parts.length > 11) ? Double.parseDouble(parts[11]) : null;
        // Colours are cleared first, so parsing into the same object again drops an old colour. A
        // value Color.parseColor rejects is ignored and leaves null.
        this.foregroundColor = null;
        if (parts.length > 12 && !StringUtils.isEmpty(parts[12])) {
            try {
                this.foregroundColor = Color.parseColor(parts[12]);
            } catch (Exception e) {
                // Ignore
            }
        }
        this.backgroundColor = null;
        if (parts.length > 13 && !StringUtils.isEmpty(parts[13])) {
            try {
                this.backgroundColor = Color.parseColor(parts[13]);
            } catch (Exception e) {
                // Ignore
            }
        }
        // parts[14] is a comma list of id x count pairs such as 3x2,5x1. A later pair with the
        // same id replaces the earlier count.
        if (parts.length > 14) {
            try {
                List<String> extrasNames = new ArrayList<>();
                SparseIntArray extrasIds = new SparseIntArray();
                for (String extraPart : parts[14].split(",")) {
                    if (extraPart.isEmpty())
                        continue;

                    String[] extraPartValues = extraPart.split("x");
                    extrasIds.append(Integer.parseInt(extraPartValues[0]), Integer.parseInt(extraPartValues[1]));
                }

                // Walks the caller's list rather than the parsed ids, so ids with no matching
                // GlobalExtra are skipped and extras keep the caller's order. get returns 0 for an
                // id that was not listed. Example: with 3x2 and an extra with id 3 and short name
                // Box, extras gains that one object and the comment gets " Box x2".
                for (GlobalExtra extra : globalExtras) {
                    int count = extrasIds.get((Integer) extra.getId());
                    if (count > 0) {
                        this.extras.add(extra);
                    }
                    if (count == 1)
                        extrasNames.add(extra.getShortName());
                    else if (count > 1)
                        extrasNames.add(String.format(Locale.ENGLISH, "%s x%d", extra.getShortName(), count));
                }

                // A leading space is appended even when no names matched. Any failure in this
                // block, such as a malformed pair or a null list, is printed, and parsing
                // continues with the later fields.
                this.comment += String.format(" %s", StringUtils.join(extrasNames, ", "));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (parts.length > 15) {
            this.counterparty = parts[15];
        }

        if (parts.length > 16 && !StringUtils.isEmpty(parts[16])) {
            // The match is case-sensitive. Only True sets the flag, any other non-empty text
            // clears it, and an empty or missing field leaves it unchanged.
            this.abandoned = parts[16].equals("True");
        }

        if (parts.length > 17 && !StringUtils.isEmpty(parts[17])) {
            this.note = parts[17];
        }
    }

    /**
     * Skips when no location is given or when the order sits at 0,0, the default for unparsed
     * coordinates. Otherwise it stores the straight-line distance in metres from
     * Location.distanceTo.
     */
    public void updateDistance(Location location) {
        if (location != null && !(latitude == 0 && longitude == 0)) {
            Location orderLocation = new Location("");
            orderLocation.setLatitude(latitude);
            orderLocation.setLongitude(longitude);
            this.setDistance(location.distanceTo(orderLocation));
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            // JSONObject.put drops a key whose value is null, so null fields are omitted and
            // fromJson later leaves them at their current values.
            result.put("id", this.orderId);
            result.put("region_id", this.regionId);
            result.put("margin", this.margin);
            result.put("marginPercent", this.marginPercent);
            result.put("discount", this.discount);
            result.put("amount", this.amount);
            result.put("src", this.src);
            result.put("dst", this.dst);
            result.put("comment", this.comment);
            result.put("name", this.name);
            result.put("lat", this.latitude);
            result.put("lon", this.longitude);
            result.put("dist", this.distance);
            result.put("regtime", this.regtime);
            result.put("service", this.service);
            result.put("backgroundColor", this.backgroundColor);
            result.put("foregroundColor", this.foregroundColor);
            result.put("counterparty", this.counterparty);
            result.put("isAbandoned", this.abandoned);

            // When extras is non-null, this raw list is replaced under the same key by an array of
            // GlobalExtra.toJson objects.
            result.put("extras", this.extras);
            if (this.extras != null) {
                JSONArray extras = new JSONArray();
                for (GlobalExtra extra : this.extras) {
                    extras.put(extra.toJson());
                }

                result.put("extras", extras);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void fromJson(JSONObject json) {
        // Only keys that are present and non-null overwrite fields, so fromJson can layer onto an
        // existing object. A JSONException, such as a value of the wrong type, stops at that key
        // and leaves later fields unchanged.
        try {
            if (json.has("id") && !json.isNull("id")) {
                this.setOrderId(json.getInt("id"));
            }
            if (json.has("region_id") && !json.isNull("region_id")) {
                this.setRegionId(json.getInt("region_id"));
            }
            if (json.has("margin") && !json.isNull("margin")) {
                this.setMargin(json.getString("margin"));
            }
            if (json.has("marginPercent") && !json.isNull("marginPercent")) {
                this.setMarginPercent(json.getString("marginPercent"));
            }
            if (json.has("discount") && !json.isNull("discount")) {
                this.setDiscount(json.getString("discount"));
            }
            if (json.has("amount") && !json.isNull("amount")) {
                this.setAmount(json.getString("amount"));
            }
            if (json.has("src") && !json.isNull("src")) {
                this.setSrc(json.getString("src"));
            }
            if (json.has("dst") && !json.isNull("dst")) {
                this.setDst(json.getString("dst"));
            }
            if (json.has("comment") && !json.isNull("comment")) {
                this.setComment(json.getString("comment"));
            }
            if (json.has("name") && !json.isNull("name")) {
                this.setName(json.getString("name"));
            }

            // Coordinates and distance are narrowed from double to float.
            if (json.has("lat") && !json.isNull("lat")) {
                this.setLatitude((float) json.getDouble("lat"));
            }
            if (json.has("lon") && !json.isNull("lon")) {
                this.setLongitude((float) json.getDouble("lon"));
            }
            if (json.has("dist") && !json.isNull("dist")) {
                this.setDistance((float) json.getDouble("dist"));
            }

            if (json.has("regtime") && !json.isNull("regtime")) {
                this.setRegtime(json.getString("regtime"));
            }
            if (json.has("service") && !json.isNull("service")) {
                this.setService(json.getString("service"));
            }

            if (json.has("backgroundColor") && !json.isNull("backgroundColor")) {
                this.setBackgroundColor(json.getInt("backgroundColor"));
            }

            if (json.has("foregroundColor") && !json.isNull("foregroundColor")) {
                this.setForegroundColor(json.getInt("foregroundColor"));
            }

            if (json.has("counterparty") && !json.isNull("counterparty")) {
                this.setCounterparty(json.getString("counterparty"));
            }

            if (json.has("isAbandoned") && !json.isNull("isAbandoned")) {
                this.setAbandoned(json.getBoolean("isAbandoned"));
            }

            // Appends to extras without clearing it, so calling fromJson twice on one object
            // duplicates the entries.
            if (json.has("extras") && !json.isNull("extras")) {
                JSONArray extras = json.getJSONArray("extras");
                for (int i = 0; i < extras.length(); ++i) {
                    this.extras.add(new GlobalExtra(extras.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Скидка и маржа считаются от исходной суммы
    public void computeTotal() {
        // Example: amount 7000, discount 7%, margin 500 and marginPercent 5% give 7000 - 490.00 +
        // 500 + 350.00 = 7360.00. An amount that is not numeric throws NumberFormatException out
        // of this method.
        if (!StringUtils.isEmpty(amount)) {
            BigDecimal base = new BigDecimal(amount);
            this.total = base;
            if (!StringUtils.isEmpty(discount))
                total = total.add(parseAdjustment(base, String.format("-%s", discount)));
            if (!StringUtils.isEmpty(margin))
                total = total.add(parseAdjustment(base, String.format("+%s", margin)));
            if (!StringUtils.isEmpty(marginPercent))
                total = total.add(parseAdjustment(base, String.format("+%s", marginPercent)));
        } else {
            this.total = null;
        }
    }

    public String getAmount() {
        return amount;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public String getComment() {
        return comment;
    }

    public String getCounterparty() {
        return counterparty;
    }

    public float getDistance() {
        return distance;
    }

    public String getDst() {
        return dst;
    }

    public Integer getForegroundColor() {
        return foregroundColor;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public String getName() {
        return name;
    }

    public String getRegtime() {
        return regtime;
    }

    public String getService() {
        return service;
    }

    public String getSrc() {
        return src;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public boolean isAbandoned() {
        return abandoned;
    }
}
