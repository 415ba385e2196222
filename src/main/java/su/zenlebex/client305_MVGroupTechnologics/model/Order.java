package su.zenlebex.client305_MVGroupTechnologics.model;

import android.content.Context;
import android.os.Parcelable;

import entities.OrderRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;
import app.ui.StringUtils;
import validation.OrderValidator;

import su.zenlebex.client305_MVGroupTechnologics.util.GeoPoint;

/**
 * An order. Its values are the JSON object the server sends for it (ORDJSON) together with the
 * state the service keeps in it (status, accepted, confirmed, active, the times the client was
 * told…), under the keys named after the getters. They live in the stored record (data), whose
 * flags and dates are derived from them on every change, so storing data stores the whole order
 * and the storage's queries see its state. The parts (places, client, rate, priority, extras) are
 * kept as objects once read, so a change made on one is in the values the next time they are
 * read.
 */
public class Order extends Model<OrderRecord> {
    public static final Parcelable.Creator<Order> CREATOR = new ParcelableCreatorFactory().creatorFor(Order.class);

    private final transient Map<String, Object> parts = new ConcurrentHashMap<>();

    public Order() {
        this.data = new OrderRecord();
    }

    public Order(OrderRecord record) {
        this.data = record != null ? record : new OrderRecord();
    }

    public Order(JSONObject json) {
        this();
        fromJson(json);
    }

    public Order(String json) throws JSONException {
        this(new JSONObject(json));
    }

    @Override
    public Integer getId() {
        return data.id;
    }

    public void setId(Integer id) {
        put("id", id);
    }

    /** The order's number, which is its id. */
    public Integer getNumber() {
        return getId();
    }

    /**
     * The order's values, with "id" holding the id the order is stored under.
     */
    public JSONObject getValues() {
        JSONObject values = new JSONObject();
        try {
            if (data.values != null) {
                values = new JSONObject(data.values);
            }
            for (Map.Entry<String, Object> part : parts.entrySet()) {
                values.put(part.getKey(), toJsonValue(part.getValue()));
            }
            values.put("id", data.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Copies each given value onto the order; values the argument does not name keep theirs. An
     * "id" that is not a number leaves the id as it was.
     */
    public void setValues(JSONObject values) {
        JSONObject merged = getValues();
        try {
            Iterator keys = values.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                merged.put(key, values.get(key));
                parts.remove(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data.id = merged.optInt("id", data.id);
        data.values = merged.toString();
        deriveRecord();
    }

    /** The record's flags and dates, as the storage's queries read them. */
    private void deriveRecord() {
        Integer status = getStatus();
        data.code = data.id;
        data.validationId = status;
        data.active = flag("active");
        data.preliminary = isPreliminary();
        data.independent = isSelfCreated();
        data.cancelled = OrderValidator.isCancelled(status);
        data.ready = isAccepted() && !isFinished();
        data.dateT = parseTime(string("orderTime"));
        data.dateR = isPreliminary() ? data.dateT : null;
    }

    @Override
    public void fromJson(JSONObject json) {
        setValues(json);
    }

    @Override
    public JSONObject toJson() {
        return getValues();
    }

    /** Merges a change of the order's values (order details from the exchange). */
    public void update(JSONObject values) {
        setValues(values);
    }

    @Override
    public String toString() {
        return getValues().toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Order && data.id == ((Order) other).data.id;
    }

    @Override
    public int hashCode() {
        return data.id;
    }

    // status and state

    public Integer getStatus() {
        return integer("status");
    }

    /** A new status also sets the status time. */
    public void setStatus(Integer status) {
        if (status != null && !status.equals(getStatus()))
            put("statusTime", new Date().getTime());
        put("status", status);
    }

    public boolean isAccepted() {
        return flag("accepted");
    }

    /** Accepting also sets the accept time, once. */
    public void setAccepted(boolean accepted) {
        if (accepted && getAcceptTime() == null)
            put("acceptTime", new Date().getTime());
        put("accepted", accepted);
    }

    public boolean isConfirmed() {
        return flag("confirmed") || isAccepted();
    }

    public void setConfirmed(boolean confirmed) {
        put("confirmed", confirmed);
    }

    /** The active order of the service. */
    public void setActive(boolean active) {
        put("active", active);
    }

    /** Offered and not answered yet. */
    public boolean isPending() {
        Integer status = getStatus();
        return status == null || status == 1 || status == 5 || status == 50;
    }

    public boolean isFinished() {
        return OrderValidator.isFinal(getStatus());
    }

    public boolean isStarted() {
        return OrderValidator.isStarted(getStatus());
    }

    /** Taken by the driver and not finished. */
    public boolean isInProgress() {
        return isAccepted() && !isFinished();
    }

    public boolean isPreliminary() {
        return flag("preliminary");
    }

    public void setPreliminary(boolean preliminary) {
        put("preliminary", preliminary);
    }

    public void setFromServer(boolean fromServer) {
        put("fromServer", fromServer);
    }

    public boolean isSelfCreated() {
        return flag("selfCreated");
    }

    public boolean isRegistered() {
        return flag("registered");
    }

    public void setRegistered(boolean registered) {
        put("registered", registered);
    }

    public boolean isCashless() {
        return flag("cashless");
    }

    /** The server marked the order as changed. */
    public boolean hasChanges() {
        return flag("changes");
    }

    /** The server marked the order as extended. */
    public boolean isExtended() {
        return flag("extended");
    }

    public void setMetered(boolean metered) {
        put("metered", metered);
    }

    public void setMemorize(boolean memorize) {
        put("memorize", memorize);
    }

    // times

    public Date getConfirmedAt() {
        return date("confirmedAt");
    }

    public void setConfirmedAt(Date date) {
        putDate("confirmedAt", date);
    }

    public Date getTimeNotifiedAt() {
        return date("timeNotifiedAt");
    }

    public void setTimeNotifiedAt(Date date) {
        putDate("timeNotifiedAt", date);
    }

    public Date getOnPlaceNotifiedAt() {
        return date("onPlaceNotifiedAt");
    }

    public void setOnPlaceNotifiedAt(Date date) {
        putDate("onPlaceNotifiedAt", date);
    }

    public Date getAcceptTime() {
        return date("acceptTime");
    }

    /** When the wait for the client at the place began. */
    public Date getOnTheWayTime() {
        return date("onTheWayTime");
    }

    public void setOnTheWayTime(Date date) {
        putDate("onTheWayTime", date);
    }

    public Date getStatusTime() {
        return date("statusTime");
    }

    /** Minutes the status may last. */
    public Integer getTimeLimit() {
        return integer("timeLimit");
    }

    /** The time a pre-order is for, as the server gives it. */
    public void setOrderTime(String orderTime) {
        put("orderTime", orderTime);
    }

    // texts

    public String getComment() {
        return string("comment");
    }

    public void setComment(String comment) {
        put("comment", comment);
    }

    /** The server gives the order a timer of its own as text (timerText). */
    public boolean hasTimer() {
        return !StringUtils.isEmpty(getTimerText());
    }

    public String getTimerText() {
        return string("timerText");
    }

    public void setDescription(String description) {
        put("description", description);
    }

    /** What is said when the order is offered: where from and where to. */
    public String getSpeechText(Context context) {
        String text = hasSource() ? getSource().formatAddress(context) : "";
        if (hasDestination())
            text = text + ". " + getDestination().formatAddress(context);
        return text;
    }

    // parts

    public Place getSource() {
        return (Place) part("source", Place.class);
    }

    public void setSource(Place place) {
        putPart("source", place);
    }

    public boolean hasSource() {
        return getSource() != null;
    }

    public Place getDestination() {
        return (Place) part("destination", Place.class);
    }

    public void setDestination(Place place) {
        putPart("destination", place);
    }

    public boolean hasDestination() {
        return getDestination() != null;
    }

    /**
     * The stops between source and destination in route order; empty when there are none.
     */
    public List<Place> getViaPlaces() {
        return partList("viaPlaces", Place.class);
    }

    public void setViaPlaces(List<Place> viaPlaces) {
        putPart("viaPlaces", new ArrayList<>(viaPlaces));
    }

    public boolean hasViaPlaces() {
        return !getViaPlaces().isEmpty();
    }

    /** An order has a route when it has a source. */
    public boolean hasRoute() {
        return hasSource();
    }

    /** Where the order starts. */
    public Place getPlace() {
        return getSource();
    }

    /** The route: the source, the stops and the destination. */
    public List<Place> getPlaces() {
        List<Place> places = new ArrayList<>();
        if (hasSource())
            places.add(getSource());
        places.addAll(getViaPlaces());
        if (hasDestination())
            places.add(getDestination());
        return places;
    }

    /**
     * The point the driver goes to: the source's, when it has coordinates.
     */
    public boolean hasCoordinates() {
        return hasRoute() && getSource().hasCoordinates();
    }

    public GeoPoint getCoordinates() {
        return hasCoordinates() ? new GeoPoint(getSource().getLatitude(), getSource().getLongitude(), null) : null;
    }

    public Client getClient() {
        return (Client) part("client", Client.class);
    }

    public void setClient(Client client) {
        putPart("client", client);
    }

    public boolean hasClient() {
        return getClient() != null;
    }

    public Rate getRate() {
        return (Rate) part("rate", Rate.class);
    }

    public void setRate(Rate rate) {
        putPart("rate", rate);
    }

    public boolean hasRate() {
        return getRate() != null;
    }

    /** The tariff's id as the server gives it beside the order: the order's rate takes it. */
    public void setRateId(String rateId) {
        try {
            getRate().fromJson(new JSONObject().put("id", rateId));
            setRate(getRate());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PriorityLevel getPriority() {
        return (PriorityLevel) part("priorityLevel", PriorityLevel.class);
    }

    public void setPriorityLevel(PriorityLevel priorityLevel) {
        putPart("priorityLevel", priorityLevel);
    }

    public List<OrderExtra> getExtras() {
        return partList("extras", OrderExtra.class);
    }

    public void setExtras(List<OrderExtra> extras) {
        putPart("extras", new ArrayList<>(extras));
    }

    public boolean hasExtras() {
        return !getExtras().isEmpty();
    }

    public void clearExtras() {
        setExtras(new ArrayList<OrderExtra>());
    }

    public void addExtra(OrderExtra extra) {
        getExtras().add(extra);
    }

    /** The taximeter's state when the order became active. */
    public void setTaximeterState(JSONObject state) {
        put("taximeterState", state);
    }

    // money

    public BigDecimal getCost() {
        return decimal("cost");
    }

    public boolean hasCost() {
        return getCost() != null;
    }

    public void setMarkup(BigDecimal markup) {
        put("markup", markup);
    }

    public void setMarkupInPercent(boolean inPercent) {
        put("markupInPercent", inPercent);
    }

    /** The total with the order's markup, a percentage of it or an amount. */
    public BigDecimal applyMarkup(BigDecimal total) {
        return total.add(change(total, decimal("markup"), flag("markupInPercent")));
    }

    /** The markup on the total as text, or null without one. */
    public String getMarkupText(BigDecimal total) {
        return changeText(change(total, decimal("markup"), flag("markupInPercent")));
    }

    /** The total less the order's discount, never below 0. */
    public BigDecimal applyDiscount(BigDecimal total) {
        return total.subtract(change(total, decimal("discount"), flag("discountInPercent"))).max(BigDecimal.ZERO);
    }

    /** The discount on the total as text, or null without one. */
    public String getDiscountText(BigDecimal total) {
        return changeText(change(total, decimal("discount"), flag("discountInPercent")));
    }

    private static BigDecimal change(BigDecimal total, BigDecimal value, boolean inPercent) {
        if (value == null)
            return BigDecimal.ZERO;
        return inPercent ? total.multiply(value).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP) : value;
    }

    private static String changeText(BigDecimal change) {
        return change.signum() == 0 ? null : change.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The taximeter's figures kept on the order, with the tariff they are counted by.
     */
    public JSONObject getTariffValues(Rate tariff) {
        JSONObject values = tariffValues();
        try {
            if (tariff != null)
                values.put("tariff", tariff.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }

    /** The order's tariff values with the given ones put over them. */
    public JSONObject mergeTariffValues(JSONObject values) {
        JSONObject merged = tariffValues();
        try {
            Iterator keys = values.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                merged.put(key, values.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return merged;
    }

    public void setTariffValues(JSONObject values) {
        put("tariffValues", values);
    }

    private JSONObject tariffValues() {
        JSONObject values = getValues().optJSONObject("tariffValues");
        return values != null ? values : new JSONObject();
    }

    // values

    private void put(String key, Object value) {
        JSONObject values = new JSONObject();
        try {
            values.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setValues(values);
    }

    private void putDate(String key, Date date) {
        put(key, date == null ? null : date.getTime());
    }

    private void putPart(String key, Object part) {
        put(key, part == null ? null : toJsonValue(part));
        if (part != null)
            parts.put(key, part);
    }

    private Object part(String key, Class<? extends ParcelableJsonObject> type) {
        if (!parts.containsKey(key)) {
            JSONObject json = getValues().optJSONObject(key);
            if (json == null)
                return null;
            parts.put(key, newPart(type, json));
        }
        return parts.get(key);
    }

    private <T extends ParcelableJsonObject> List<T> partList(String key, Class<T> type) {
        if (!parts.containsKey(key)) {
            List<T> list = new ArrayList<>();
            JSONArray array = getValues().optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(newPart(type, array.optJSONObject(i)));
            }
            parts.put(key, list);
        }
        return (List<T>) parts.get(key);
    }

    private static <T extends ParcelableJsonObject> T newPart(Class<T> type, JSONObject json) {
        try {
            T part = type.newInstance();
            part.fromJson(json);
            return part;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object toJsonValue(Object part) {
        if (part instanceof ParcelableJsonObject)
            return ((ParcelableJsonObject) part).toJson();
        if (part instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List) part) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        return part;
    }

    private boolean flag(String key) {
        return getValues().optBoolean(key, false);
    }

    private String string(String key) {
        JSONObject values = getValues();
        return values.isNull(key) ? null : values.optString(key);
    }

    private Integer integer(String key) {
        JSONObject values = getValues();
        return values.isNull(key) ? null : values.optInt(key);
    }

    private BigDecimal decimal(String key) {
        String value = string(key);
        return StringUtils.isEmpty(value) ? null : new BigDecimal(value);
    }

    private Date date(String key) {
        JSONObject values = getValues();
        return values.isNull(key) ? null : new Date(values.optLong(key));
    }

    /**
     * A time as the server writes it: seconds since 1970, or "yyyy-MM-dd HH:mm:ss".
     */
    private static Date parseTime(String time) {
        if (StringUtils.isEmpty(time))
            return null;
        try {
            return new Date(Long.parseLong(time) * 1000L);
        } catch (NumberFormatException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time);
            } catch (ParseException ex) {
                return null;
            }
        }
    }
}
