/*
 * Robolectric tests of the fare counters, each rate read by rate() from a JSON fragment. They pin
 * the arithmetic of the distance, standing, time and wait charges. They also check that a counter
 * rebuilt from its own JSON gives the same amount. Further cases cover the fixed-price counter,
 * the extra counter and the zero floor of a result total.
 */
package su.zenlebex.client305_MVGroupTechnologics.rentanex.counters;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client305_MVGroupTechnologics.model.GlobalExtra;
import su.zenlebex.client305_MVGroupTechnologics.model.Rate;
import su.zenlebex.client305_MVGroupTechnologics.rentanex.RentanexResult;

@RunWith(RobolectricTestRunner.class)
public class TaxCounterTest {
    /**
     * The base tariff: a price per km past the included distance, standing charged per minute
     * after one free minute, time in five-minute units, and a wait price.
     */
    private static final String BASE = "\"distancePrice\":10,\"includedDistance\":2,\"standPrice\":4,\"freeStandMinutes\":1,"
            + "\"timePrice\":5,\"timeUnitMinutes\":5,\"waitPrice\":3";

    private static Rate rate(String json) throws Exception {
        Rate rate = new Rate();
        rate.fromJson(new JSONObject("{" + json + "}"));
        return rate;
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Compares with compareTo, so 32.5 and 32.50 match despite their different scale.
        assertEquals(expected + " != " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void workedExample() throws Exception {
        TaxCounter counter = new TaxCounter(null, rate(BASE), 0);
        counter.addDist(5250.7);
        for (int second = 0; second < 420; second++) {
            counter.incrementTotalTime();
            if (second < 150) counter.incrementStand();
            if (second < 90) counter.incrementWait();
        }
        // Traced: 5250.7 m is 3.25 km past the included 2, at 10 makes 32.50. The 150 s standing,
        // less the free minute, is 1.5 min at 4, so 6.00. The 420 s is 7 min, two five-minute
        // units begun, at 5 makes 10.00. The 90 s wait at 3 a minute is 4.50.
        assertAmount("32.50", counter.getDistanceAmount());
        assertAmount("6.00", counter.getStandAmount());
        assertAmount("10.00", counter.getTimeAmount());
        assertAmount("4.50", counter.getWaitAmount());
        // The amount is 32.50 + 6 + 10, without the wait.
        assertAmount("48.50", counter.getAmount());
        // landing 50 plus the counter plus the wait, as the fare of the worked example
        assertAmount("103", counter.getAmount().add(new BigDecimal(50)).add(counter.getWaitAmount()));
        // the counter's state, its rate included, survives its JSON
        assertAmount("48.50", new TaxCounter(counter.toJson()).getAmount());
    }

    @Test
    public void distanceRules() throws Exception {
        Rate threshold = rate("\"distancePrice\":10,\"includedDistance\":2,\"distanceThreshold\":2,\"overThresholdDistancePrice\":6");
        // With a threshold 2 km past the included distance, 4500 m charges 2 km at 10 and 0.5 km
        // at 6, making 23; at 4000 m nothing passes the threshold.
        assertAmount("23", TaxCounter.calcDistanceAmount(4500, threshold));
        assertAmount("20", TaxCounter.calcDistanceAmount(4000, threshold));
        Rate zones = rate("\"distancePrice\":10,\"includedDistance\":2,\"distanceZoneBounds\":[5,10],\"distanceZonePrices\":[8,6]");
        // The zones apply to the distance travelled: km 2 to 5 at 10 make 30, km 5 to 10 at 8 make
        // 40, and km 10 to 12 at 6 make 12, for 82.
        assertAmount("82", TaxCounter.calcDistanceAmount(12000, zones));
        assertAmount("70", TaxCounter.calcDistanceAmount(10000, zones));
        // A 10 percent markup lifts 32.50 to 35.75; 1500 m stays inside the included distance.
        assertAmount("35.75", TaxCounter.calcDistanceAmount(5250, rate(BASE + ",\"markupPercent\":10")));
        assertAmount("0", TaxCounter.calcDistanceAmount(1500, rate(BASE)));
    }

    @Test
    public void timeIsChargedInWholeUnitsAfterFreeOnes() throws Exception {
        Rate rate = rate("\"timePrice\":5,\"timeUnitMinutes\":1,\"freeTimeUnits\":1");
        // One-minute units are rounded up and one is free: 61 s begins a second unit and pays 5,
        // while 60 s fills only the free one.
        assertAmount("5", TaxCounter.calcTimeAmount(61, rate));
        assertAmount("0", TaxCounter.calcTimeAmount(60, rate));
        assertAmount("0", TaxCounter.calcStandAmount(50, rate(BASE)));
    }

    @Test
    public void fixedAndExtraCounters() throws Exception {
        FixTaxCounter fixed = new FixTaxCounter(null, rate(BASE), new BigDecimal(200), false);
        fixed.standTime = 150;
        // The fixed 200 plus 6 for 150 s of standing gives 206. While fixed is false,
        // incrementStand returns 0 and leaves standTime alone; once it is true, counting goes on.
        assertAmount("206", fixed.getAmount());
        assertEquals(0, fixed.incrementStand());
        assertEquals(150, fixed.standTime);
        fixed.fixed = true;
        assertEquals(151, fixed.incrementStand());

        ExtraTaxCounter extra = new ExtraTaxCounter(new GlobalExtra(), rate(BASE + ",\"basePrice\":50,\"minimumPrice\":100"), 0);
        extra.addDist(6000);
        // Base 50 plus 4 km at 10 is 90, raised to the minimum 100; at 8000 m it is 50 + 60, which
        // is 110.
        assertAmount("100", extra.getAmount());
        extra.addDist(2000);
        assertAmount("110", extra.getAmount());
    }

    @Test
    public void resultTotalIsNeverNegative() {
        RentanexResult result = new RentanexResult(new BigDecimal(100), new BigDecimal(20), new BigDecimal(150));
        // The total is the 120 price with markup less the discount, floored at zero: 150 off gives
        // 0, and 30 off gives 90.
        assertAmount("0", result.getTotal());
        assertAmount("120", result.getPriceWithMarkup());
        result.discount = new BigDecimal(30);
        assertAmount("90", result.getTotal());
    }
}
