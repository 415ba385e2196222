package rentanex.session;

import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.OrderExtra;
import su.zenlebex.client305_MVGroupTechnologics.model.Rate;
import su.zenlebex.client305_MVGroupTechnologics.rentanex.counters.TaxCounter;

/**
 * One ride as the taximeter counts it: the counters (metres, trip, stand and wait seconds, the rate
 * and what it charges besides) and the state (the order, running or waiting, the fare), kept as
 * JSON so that a ride goes on after the service starts again.
 */
public class TaxSession {
    public final RideCounters counters = new RideCounters();
    public final State state = new State();
    public final Settings settings = new Settings();

    public static class RideCounters {
        /** Counters of the order's metered extras, by extra id; none in single-rate mode. */
        public SparseArray<TaxCounter> extraCounters = new SparseArray<>();
        public List<OrderExtra> extras = new ArrayList<>();
        public int standTime;
        public int waitTime;
        public int totalTime;
        /** Metres. */
        public float distance;
        /** Multi-counter mode's main counter; none in single-rate mode. */
        public TaxCounter mainCounter;
        /** The rate's price for boarding. */
        public BigDecimal landing = BigDecimal.ZERO;
        public SparseArray<TaxCounter> orderCounters = new SparseArray<>();
        public BigDecimal surcharge;
        public Rate rate;
        public BigDecimal waitingAmount = BigDecimal.ZERO;
    }

    public class State {
        public Order order;
        public BigDecimal total = BigDecimal.ZERO;
        public BigDecimal finalTotal = BigDecimal.ZERO;
        /** m/s at the last fix. */
        public float speed;
        public boolean running;
        /** Waiting for the client (paid wait): the wait counts instead of the trip. */
        public boolean paused;
        /** Started before the trip, for the paid wait. */
        public boolean advance;

        public boolean isRunning() {
            return running;
        }

        public boolean isPaused() {
            return paused;
        }

        public boolean isAdvance() {
            return advance;
        }

        public int getTariffId() {
            return counters.rate != null && counters.rate.getId() != null ? counters.rate.getId() : 0;
        }
    }

    public static class Settings {
        /** No countdown is sent to the screens before the meter starts. */
        public boolean countdownDisabled;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("distance", counters.distance).put("totalTime", counters.totalTime)
                    .put("waitTime", counters.waitTime).put("standTime", counters.standTime)
                    .put("rate", counters.rate != null ? counters.rate.toJson() : null)
                    .put("total", state.total).put("finalTotal", state.finalTotal)
                    .put("paused", state.paused).put("advance", state.advance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void fromJson(JSONObject json) throws JSONException {
        counters.distance = (float) json.optDouble("distance", 0);
        counters.totalTime = json.optInt("totalTime");
        counters.waitTime = json.optInt("waitTime");
        counters.standTime = json.optInt("standTime");
        if (json.optJSONObject("rate") != null) {
            counters.rate = new Rate();
            counters.rate.fromJson(json.getJSONObject("rate"));
            counters.landing = counters.rate.getBasePrice();
        }
        state.total = new BigDecimal(json.optString("total", "0"));
        state.finalTotal = new BigDecimal(json.optString("finalTotal", "0"));
        state.paused = json.optBoolean("paused");
        state.advance = json.optBoolean("advance");
    }
}
