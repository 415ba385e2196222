package taximeter;

import android.content.Context;
import android.location.Location;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.CipherInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.Logger;
import app.ui.PasswordCrypto;
import rentanex.session.TaxSession;
import rentanex.ticker.FareCalculatorTask;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.Rate;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;

/**
 * The taximeter of the active order. While it runs it counts, each second, the trip time and the
 * time the car stands (slower than 5 km/h), or in the paid wait the wait time, and the metres
 * between the location fixes of the trip; then FareCalculatorTask prices the ride by the rate and
 * sends it to the screens. The ride is saved in the private file "taximeter" each second and read
 * back by loadState. The rates are the server's (RTS): the service writes them, encrypted, to the
 * private file "rates", one per line after the header line (the rates' name, sent again at login),
 * each a Rate's JSON.
 */
public class Taximeter {
    private static final float STAND_SPEED = 5 / 3.6f;

    private final SkatService service;
    private final TaxSession session = new TaxSession();
    private final List<Rate> rates = new ArrayList<>();
    private FareCalculatorTask task;
    private Location lastFix;
    private boolean gpsAvailable;
    /** The header of the rates file. */
    public String tariffName;
    /** The regions (RGNSLST) and the rates' zones (RATEREGIONS), as the service wrote them. */
    public final Zones regions;
    public final Zones tariffZones;

    public Taximeter(SkatService service) {
        this.service = service;
        regions = new Zones(service, "regions");
        tariffZones = new Zones(service, "rateregions");
    }

    /**
     * Reads the rates file; false when there is none or it cannot be read.
     */
    public boolean loadTariffs() {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new CipherInputStream(service.openFileInput("rates"), PasswordCrypto.getDecipher()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            Logger.warning("Taximeter", "No rates: " + e);
            return false;
        }
        if (lines.isEmpty())
            return false;
        List<Rate> loaded = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            try {
                Rate rate = new Rate();
                rate.fromJson(new JSONObject(line));
                loaded.add(rate);
            } catch (JSONException e) {
                Logger.warning("Taximeter", "Bad rate: " + line);
            }
        }
        synchronized (rates) {
            rates.clear();
            rates.addAll(loaded);
        }
        tariffName = lines.get(0);
        return true;
    }

    public void reloadRates() {
        loadTariffs();
    }

    public Rate findRate(Integer id) {
        synchronized (rates) {
            for (Rate rate : rates) {
                if (id != null && id.equals(rate.getId()))
                    return rate;
            }
        }
        return null;
    }

    public Rate findRate(String id) {
        try {
            return findRate(Integer.valueOf(id.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    public Rate getRate() {
        return session.counters.rate;
    }

    public void setRate(Rate rate) {
        session.counters.rate = rate;
        session.counters.landing = rate != null ? rate.getBasePrice() : BigDecimal.ZERO;
    }

    public int getRateId() {
        return session.state.getTariffId();
    }

    /** The rate with the given id; keepCurrent keeps the current one when there is no such rate. */
    public void selectRate(Integer rateId, boolean keepCurrent) {
        Rate rate = findRate(rateId);
        if (rate != null || !keepCurrent)
            setRate(rate);
    }

    /** The order's fixed cost becomes the price of a fixed rate. */
    public void setCost(BigDecimal cost) {
        Rate rate = getRate();
        if (rate == null || !rate.isFixed())
            return;
        Rate priced = new Rate();
        priced.fromJson(rate.toJson());
        priced.setFixedPrice(cost);
        setRate(priced);
    }

    /** The active order changed: the ride goes on with it and its extras. */
    public void applyOrder(Order order) {
        session.state.order = order;
        session.counters.extras = order.getExtras();
    }

    public Order getOrder() {
        return session.state.order;
    }

    public void setOrder(Order order) {
        session.state.order = order;
    }

    /** Minutes the client is waited for free, by the rate. */
    public int getFreeWaitMinutes() {
        Rate rate = getRate();
        return rate != null ? rate.getWaitMinutes() : service.waitMinutes;
    }

    /** The server's setting countdown_disabled ("1") stops the countdown sent before the meter starts. */
    public void applySettings() {
        session.settings.countdownDisabled = "1".equals(service.preferences.getString("countdown_disabled", "0"));
    }

    public TaxSession getData() {
        return session;
    }

    public JSONObject getState() {
        return session.toJson();
    }

    public void start(Order order, boolean waiting) {
        start(order, waiting, false);
    }

    /**
     * Counts the order's ride: the trip, or with waiting the paid wait (advance: before the trip).
     * Running already, it only switches between the two.
     */
    public synchronized void start(Order order, boolean waiting, boolean advance) {
        applyOrder(order);
        if (getRate() == null)
            setRate(order.hasRate() ? order.getRate() : new Rate());
        session.state.paused = waiting;
        session.state.advance = advance;
        session.state.running = true;
        if (task == null) {
            task = new FareCalculatorTask(service, session, false, true, 1000) {
                @Override
                public void onTick() {
                    count();
                    super.onTick();
                    saveState();
                }
            };
            task.start(false);
        }
    }

    private synchronized void count() {
        if (session.state.paused) {
            session.counters.waitTime++;
            return;
        }
        session.counters.totalTime++;
        if (session.state.speed < STAND_SPEED)
            session.counters.standTime++;
    }

    public synchronized void addLocation(Location location) {
        if (!gpsAvailable)
            return;
        if (lastFix != null && !session.state.paused)
            session.counters.distance += lastFix.distanceTo(location);
        lastFix = location;
        session.state.speed = location.getSpeed();
    }

    public void setGpsAvailable(boolean available) {
        gpsAvailable = available;
    }

    public boolean isRunning() {
        return session.state.running;
    }

    /** Stops counting; the ride stays saved. */
    public synchronized void stop() {
        if (task != null)
            task.stop();
        task = null;
        session.state.running = false;
        saveState();
    }

    /** Stops and forgets the ride. */
    public synchronized void reset() {
        stop();
        session.counters.distance = 0;
        session.counters.totalTime = 0;
        session.counters.waitTime = 0;
        session.counters.standTime = 0;
        session.counters.waitingAmount = BigDecimal.ZERO;
        session.state.total = BigDecimal.ZERO;
        session.state.finalTotal = BigDecimal.ZERO;
        session.state.paused = false;
        session.state.advance = false;
        session.state.order = null;
        setRate(null);
        lastFix = null;
        service.deleteFile("taximeter");
    }

    /** The saved ride, when the service starts again during one. */
    public synchronized void loadState() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(service.openFileInput("taximeter"), StandardCharsets.UTF_8))) {
            session.fromJson(new JSONObject(reader.readLine()));
        } catch (Exception e) {
            Logger.warning("Taximeter", "No saved ride: " + e);
        }
    }

    private synchronized void saveState() {
        try (OutputStream out = service.openFileOutput("taximeter", Context.MODE_PRIVATE)) {
            out.write(session.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.warning("Taximeter", "Ride not saved: " + e);
        }
    }

    /** Metres. */
    public int getDistance() {
        return (int) session.counters.distance;
    }

    /** The fare so far. */
    public BigDecimal getCost() {
        return session.state.finalTotal;
    }

    public int getWaitTime() {
        return session.counters.waitTime;
    }

    public int getTripTime() {
        return session.counters.totalTime;
    }

    public int getIdleTime() {
        return session.counters.standTime;
    }

    /** 0 stopped, 1 trip, 2 paid wait. */
    public int getMode() {
        return !isRunning() ? 0 : session.state.paused ? 2 : 1;
    }

    /**
     * The ride for the fiscal check, as JSON: the fare, metres and seconds, with the rate when
     * withRate.
     */
    public String getCheckData(boolean withRate) {
        JSONObject check = new JSONObject();
        try {
            check.put("total", getCost()).put("distance", getDistance()).put("tripTime", getTripTime())
                    .put("waitTime", getWaitTime()).put("standTime", getIdleTime());
            if (withRate && getRate() != null)
                check.put("rate", getRate().toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return check.toString();
    }

    /**
     * Lines of one of the service's private files.
     */
    public static class Zones {
        private final Context context;
        private final String fileName;
        public final List<String> lines = new ArrayList<>();

        Zones(Context context, String fileName) {
            this.context = context;
            this.fileName = fileName;
        }

        /** False when the file is missing or holds nothing. */
        public synchronized boolean load() {
            lines.clear();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception e) {
                return false;
            }
            return !lines.isEmpty();
        }

        public void reload() {
            load();
        }
    }
}
