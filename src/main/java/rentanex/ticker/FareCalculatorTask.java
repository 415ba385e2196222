/*
 * Recomputes a running taxi fare on each tick and passes it to the service. PeriodicTask, built
 * here with catch-up on the main looper, calls onTick once for each whole second that has passed.
 * onTick uses the fixed or the metered calculation depending on the session rate and writes the
 * total and waiting amount back into session.state and session.counters. It then applies the
 * order's markup and discount, builds the detail text and hands everything to sendTaximeterData.
 * Both calculations also copy per-extra counter amounts into the order's extras, so the session is
 * both read and written on every tick.
 */
package rentanex.ticker;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.Locale;

import app.common.CurrencyFormat;
import app.ui.CurrencyInfo;
import app.ui.StringUtils;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.OrderExtra;
import su.zenlebex.client305_MVGroupTechnologics.model.Rate;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;
import su.zenlebex.client305_MVGroupTechnologics.rentanex.counters.TaxCounter;
import rentanex.session.TaxSession;

public class FareCalculatorTask extends PeriodicTask {
    private final SkatService service;
    private final TaxSession session;
    /**
     * multiMode switches from one tariff formula to summing per-order counters. taxed gates the
     * stand and wait charges and the rounding in the fixed-price path.
     */
    private final boolean multiMode;
    private final boolean taxed;
    private final CurrencyInfo currency;

    public FareCalculatorTask(SkatService service, TaxSession session, boolean multiMode, boolean taxed, long intervalMs) {
        super(intervalMs);
        this.service = service;
        this.session = session;
        this.multiMode = multiMode;
        this.taxed = taxed;
        // The currency is resolved once here, and its symbol ends every money line in the detail
        // text.
        currency = CurrencyFormat.getCurrency(service);
    }

    /**
     * For each non-null extra counter, the key at the same index is matched against getExtraId and
     * the counter's amount becomes that extra's rate price. Keys with no matching extra change
     * nothing. The order then receives the extras list.
     */
    private void updateExtras() {
        for (int i = 0; i < session.counters.extraCounters.size(); ++i) {
            TaxCounter value = session.counters.extraCounters.valueAt(i);
            if (value == null) {
                continue;
            }

            int key = session.counters.extraCounters.keyAt(i);
            for (OrderExtra extra : session.counters.extras) {
                if (key == extra.getExtraId()) {
                    extra.setRatePrice(value.getAmount());
                    break;
                }
            }

            session.state.order.setExtras(session.counters.extras);
        }
    }

    public void log(String msg) {
    }

    /**
     * Holds one tick's figures: total is the amount before markup and discount, base is the stand
     * amount, and waiting is the wait amount. All three start at zero, so a null rate yields
     * zeros.
     */
    public class FareResult {
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal base = BigDecimal.ZERO;
        BigDecimal waiting = BigDecimal.ZERO;

        private FareResult() {
        }

        private FareResult(BigDecimal total, BigDecimal base, BigDecimal waiting) {
            this.total = total;
            this.base = base;
            this.waiting = waiting;
        }
    }

    /**
     * Without a usable main counter, total = fixed price + stand + wait, for example 300 + 20 + 15
     * = 335. In multi mode with a main counter, total = its amount + wait, and stand is reported
     * in base but left out of total. Stand and wait stay zero unless taxed.
     */
    private FareResult calcFixedPrice(Rate tariff) {
        if (null == tariff) {
            return new FareResult();
        }

        FareResult result = new FareResult();
        double standMinutes = session.counters.standTime / 60d;
        // The excess stand minutes feed only the log message below; the stand charge itself comes
        // from TaxCounter.calcStandAmount.
        double excessStandMinutes = standMinutes - tariff.getFreeStandMinutes();

        if (excessStandMinutes < 0) {
            log("Не считаем время стоянки: " + excessStandMinutes);
        }

        BigDecimal standAmount = BigDecimal.ZERO;
        BigDecimal waitAmount = BigDecimal.ZERO;
        if (taxed) {
            standAmount = TaxCounter.calcStandAmount(session.counters.standTime, tariff);
            waitAmount = TaxCounter.calcWaitAmount(session.counters.waitTime, tariff);
        }
        result.base = standAmount;
        result.waiting = waitAmount;

        BigDecimal total;
        if (multiMode && (session.counters.mainCounter != null)) {
            total = session.counters.mainCounter.getAmount().add(waitAmount);
        } else {
            total = tariff.getFixedPrice().add(standAmount).add(waitAmount);
        }

        updateExtras();

        log(String.format("Фиксированная цена: стоимость + стояночное время + временя ожидания: %s+%s+%s", total, standAmount, waitAmount));

        // Rounding needs taxed, rounding enabled and a non-zero step. When called from onTick,
        // session.counters.rate is the same object as tariff.
        if (taxed && tariff.isRoundingEnabled() && tariff.getRoundingStep().compareTo(BigDecimal.ZERO) != 0) {
            total = session.counters.rate.round(total);
        }

        result.total = total;

        return result;
    }

    /**
     * Multi mode sums landing, the main counter if present, and every non-null order counter's
     * amount, accumulating their stand and wait parts. Single mode prices total time, distance
     * (truncated by the int cast), landing and stand under one tariff, and keeps wait apart.
     */
    private FareResult calcMeteredPrice(Rate tariff) {
        if (null == tariff) {
            return new FareResult();
        }

        FareResult result = new FareResult();

        BigDecimal total;
        BigDecimal standAmount;
        BigDecimal waitAmount;
        if (multiMode) {
            log("Ведем расчет в режиме мультисчетчик");
            total = session.counters.landing;
            if (session.counters.mainCounter != null) {
                total = total.add(session.counters.mainCounter.getAmount());
            }
            BigDecimal distanceAmount = BigDecimal.ZERO;
            standAmount = BigDecimal.ZERO;
            waitAmount = BigDecimal.ZERO;
            for (int i = 0; i < session.counters.orderCounters.size(); ++i) {
                TaxCounter value = session.counters.orderCounters.valueAt(i);
                if (value == null) {
                    continue;
                }
                distanceAmount = distanceAmount.add(value.getDistanceAmount());
                waitAmount = waitAmount.add(value.getWaitAmount());
                standAmount = standAmount.add(value.getStandAmount());
                total = total.add(value.getAmount());
            }
        } else {
            log("Ведем расчет в режиме одного тарифа");
            standAmount = TaxCounter.calcStandAmount(session.counters.standTime, tariff);
            total = TaxCounter.calcTimeAmount(session.counters.totalTime, tariff)
                    .add(TaxCounter.calcDistanceAmount((int) session.counters.distance, tariff))
                    .add(session.counters.landing)
                    .add(standAmount);
            waitAmount = TaxCounter.calcWaitAmount(session.counters.waitTime, tariff);
        }

        updateExtras();

        // Wait is added after the minimum check, so it is charged on top of the floor. With a
        // minimum of 200 and wait 30, a total of 150 becomes 230 and a total of 250 becomes 280.
        if (tariff.hasMinPrice() && total.compareTo(tariff.getMinimumPrice()) < 0) {
            total = tariff.getMinimumPrice().add(waitAmount);
        } else {
            total = total.add(waitAmount);
        }

        if (null != session.counters.surcharge) {
            total = total.add(session.counters.surcharge);
        }

        // Unlike the fixed path, this rounding does not depend on taxed.
        if (tariff.isRoundingEnabled() && tariff.getRoundingStep().compareTo(BigDecimal.ZERO) != 0) {
            total = session.counters.rate.round(total);
        }

        result.base = standAmount;
        result.waiting = waitAmount;
        result.total = total;

        return result;
    }

    /**
     * The outer catch handles any exception, including a null rate reaching isFixed, so that tick
     * sends nothing. PeriodicTask still schedules later ticks.
     */
    @Override
    public void onTick() {
        try {
            TaxSession.RideCounters counters = session.counters;
            Rate tariff = counters.rate;
            Order order = session.state.order;
            FareResult result;
            if (tariff.isFixed()) {
                result = calcFixedPrice(tariff);
                session.state.total = result.total;
                counters.waitingAmount = result.waiting;
            } else {
                result = calcMeteredPrice(tariff);
                session.state.total = result.total;
                counters.waitingAmount = result.waiting;
            }

            // The markup text is based on the pre-markup total, while the discount text and the
            // final total use the marked-up amount.
            BigDecimal total = order.applyMarkup(session.state.total);
            String markup = order.getMarkupText(session.state.total);
            if (null != markup) {
                markup = String.format("%s: %s%s", StringUtils.getString(R.string.markup), markup, currency.symbol);
            }

            String discount = order.getDiscountText(total);
            if (null != discount) {
                discount = String.format("%s: %s%s", StringUtils.getString(R.string.discount), discount, currency.symbol);
            }

            // The raw price line appears only when a discount line exists. It shows the marked-up
            // price before discount, to two decimals.
            String raw = null;
            if (null != discount) {
                raw = String.format(StringUtils.getString(R.string.raw_price) + ": %.2f%s", order.applyMarkup(session.state.total), currency.symbol);
            }

            String waiting = null;
            // Wait seconds are shown as mm:ss, so 125 s gives 02:05.
            if (session.counters.waitTime > 0) {
                int seconds = session.counters.waitTime % 60;
                int minutes = session.counters.waitTime / 60;
                waiting = String.format(StringUtils.getString(R.string.wait_time) + ": %02d:%02d", minutes, seconds);
            }

            // The dash defaults remain if reading the rate's name or geofence prices throws.
            String tariffName = "-";
            String longGeofencePrice = "-";
            String shortGeofencePrice = "-";

            try {
                tariffName = tariff.getName();

                if (tariff.isFixed() && null == tariffName) {
                    tariffName = service.getString(R.string.fixed);
                }

                longGeofencePrice = String.format("%s", tariff.getLongGeofencePrice());
                shortGeofencePrice = String.format("%s", tariff.getShortGeofencePrice());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // For an untaxed fixed fare, the fixed label replaces any rate name and the geofence
            // prices are hidden.
            if (!taxed) {
                if (tariff.isFixed()) {
                    tariffName = service.getString(R.string.fixed);
                    longGeofencePrice = "-";
                    shortGeofencePrice = "-";
                }
            }

            // Non-null lines are joined by newlines in the order raw, markup, discount, waiting.
            // Absent lines leave no blank line.
            String details = Joiner.on("\n").skipNulls().join(raw, markup, discount, waiting);

            try {
                log(String.format(Locale.ENGLISH, "distance: %.2f totalTime:%d-%d(%d) speed:%.1f waiting:%.2f (%.2f)",
                        counters.distance,
                        counters.totalTime,
                        counters.standTime,
                        session.state.getTariffId(),
                        session.state.speed, tariff.getWaitPrice(),
                        counters.waitingAmount));

                // The final total is the marked-up total after the order's discount. It is stored
                // in the session before the send, so it is kept even if sending throws.
                BigDecimal finalTotal = order.applyDiscount(total);
                session.state.finalTotal = finalTotal;

                service.sendTaximeterData(
                        session.state.isRunning(),
                        session.state.isPaused(),
                        counters.distance,
                        finalTotal,
                        counters.totalTime,
                        counters.waitTime,
                        tariffName,
                        session.state.speed,
                        counters.standTime,
                        session.state.getTariffId(),
                        session.state.isAdvance(),
                        details,
                        longGeofencePrice,
                        shortGeofencePrice
                );
            } catch (Exception e) {
                e.printStackTrace();
            }


            for (int i = 0; i < session.counters.orderCounters.size(); ++i) {
                TaxCounter value = session.counters.orderCounters.valueAt(i);
                if (value == null) {
                    continue;
                }

                log(value.describe());
            }

            log("Посадка: " + session.counters.landing);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
