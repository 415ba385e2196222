/*
 * Robolectric tests that build model objects from JSON, or from a bar-separated offer line, and
 * check what they give back. Most cases read a JSON object, write it out again with toJson and
 * pass both to assertWritten. That check only demands that each expected key and value reappears,
 * so extra keys in the output are allowed. The remaining cases check derived getters: a chat
 * channel's key, a sender without a name, a message date under another default time zone, and the
 * fields, extras and total of a free-order line.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import data.ArticleData;

@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {
    /** Each value of expected, nested ones too, is in actual. */
    private static void assertWritten(Object expected, Object actual) throws Exception {
        if (expected instanceof JSONObject) {
            JSONObject object = (JSONObject) expected;
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                assertTrue(key + " missing from " + actual, ((JSONObject) actual).has(key));
                assertWritten(object.get(key), ((JSONObject) actual).get(key));
            }
        } else if (expected instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) expected).length(); i++)
                assertWritten(((JSONArray) expected).get(i), ((JSONArray) actual).get(i));
        } else {
            assertEquals(String.valueOf(expected), String.valueOf(actual));
        }
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void ordersAndOffersAreWrittenBackAsRead() throws Exception {
        JSONObject order = json("{\"id\":15,\"status\":2,\"source\":{\"street\":\"Lenina\"}}");
        assertWritten(order, new Order(order).toJson());

        // The pending order is written out, read into a blank instance and written again. The two
        // writings must agree, which covers the wrapped order and both numbers together.
        PendingOrder pending = new PendingOrder(new Order(order), 2, 1700000000000L);
        PendingOrder read = new PendingOrder(null, 0, 0);
        read.fromJson(pending.toJson());
        assertWritten(pending.toJson(), read.toJson());

        JSONObject free = json("{\"id\":7,\"region_id\":3,\"amount\":\"1000\",\"discount\":\"10%\",\"margin\":\"50\","
                + "\"src\":\"Lenina 1\",\"dst\":\"Mira 2\",\"lat\":55.75,\"lon\":37.5,\"isAbandoned\":true,"
                + "\"extras\":[{\"id\":4,\"short_name\":\"Kid\"}]}");
        // The free order is built from the JSON text rather than the object, and it must write
        // back every field, the extras array included.
        assertWritten(free, new FreeOrder(free.toString()).toJson());
    }

    @Test
    public void catalogueAndPlacesAreWrittenBackAsRead() throws Exception {
        JSONObject extra = json("{\"id\":4,\"name\":\"Child seat\",\"short_name\":\"Kid\",\"price\":50,\"price_percent\":10,"
                + "\"rate_id\":2,\"queue_id\":1,\"default\":true,\"access\":\"all\",\"allow_multiple\":true,\"max_value\":3,"
                + "\"icon_name\":\"kid\",\"icon_color\":\"#ff0000\"}");
        assertWritten(extra, new GlobalExtra(extra).toJson());

        JSONObject place = json("{\"cityName\":\"Moscow\",\"street\":\"Lenina\",\"house\":\"1\",\"latitude\":55.7,"
                + "\"longitude\":37.6,\"markupPercent\":10}");
        Place read = new Place();
        read.fromJson(place);
        assertWritten(place, read.toJson());
        // The display text joins city and street with commas and puts the house after the word
        // "house"; coordinates and markup do not appear in it.
        assertEquals("Moscow, Lenina, house 1", read.toString());

        JSONObject level = json("{\"name\":\"Gold\",\"value\":1.5,\"bgcolor\":\"#000000\",\"fgcolor\":\"#ffffff\"}");
        PriorityLevel priority = new PriorityLevel();
        priority.fromJson(level);
        assertWritten(level, priority.toJson());

        JSONObject satellite = json("{\"id\":12,\"usedInFix\":true,\"signalToNoiseRatio\":30.5}");
        GpsSatellite gps = new GpsSatellite();
        gps.fromJson(satellite);
        assertWritten(satellite, gps.toJson());
    }

    @Test
    public void chatAndNewsAreWrittenBackAsRead() throws Exception {
        // The timestamp is given as a string; since leaves compare as strings, it must come back
        // as the same digits.
        JSONObject article = json("{\"id\":3,\"title\":\"News\",\"timestamp\":\"1700000000000\",\"priority\":2,\"text\":\"Body\"}");
        Article news = new Article(new ArticleData());
        news.fromJson(article);
        assertWritten(article, news.toJson());

        JSONObject channel = json("{\"id\":\"5\",\"group\":\"order\",\"sender\":{\"id\":\"7\",\"group\":\"driver\",\"name\":\"Ivan\"}}");
        ChatChannel chat = new ChatChannel(channel);
        assertWritten(channel, chat.toJson());
        // The key is the group, a bar, then the id.
        assertEquals("order|5", chat.getKey());

        JSONObject message = json("{\"id\":\"m1\",\"channelId\":\"5\",\"timestamp\":1700000000,\"text\":\"Hi\","
                + "\"deliveryStatus\":1,\"sender\":{\"id\":\"1\",\"group\":\"operator\"}}");
        assertWritten(message, new ChatMessage(message).toJson());
    }

    @Test
    public void chatSenderWithOnlyAnIdShowsNoName() throws Exception {
        // A sender object with only an id gives an empty name, not null.
        ChatMessage message = new ChatMessage(json("{\"id\":\"m1\",\"text\":\"Hi\",\"sender\":{\"id\":\"7\"}}"));
        assertEquals("", message.getSenderName());
    }

    @Test
    public void chatMessageDateIsItsInstantInAnyZone() throws Exception {
        // The default zone is process-wide, so it is saved here and restored in finally; the
        // switch then cannot leak into other tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            // The timestamp is in seconds: 1700000000 s must become 1700000000000 ms whatever the
            // zone.
            ChatMessage message = new ChatMessage(json("{\"id\":\"m1\",\"timestamp\":1700000000}"));
            assertEquals(1700000000000L, message.getDate().getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void freeOrderLineGivesItsFieldsAndTotal() throws Exception {
        GlobalExtra kid = new GlobalExtra(json("{\"id\":4,\"short_name\":\"Kid\"}"));
        GlobalExtra pet = new GlobalExtra(json("{\"id\":5,\"short_name\":\"Pet\"}"));
        GlobalExtra other = new GlobalExtra(json("{\"id\":6,\"short_name\":\"Other\"}"));
        // Among the eighteen bar-separated fields, the asserts below pin the id, region, price
        // expression, source, destination, comment, latitude, the 2.5 weight, the #ff0000
        // foreground, the extras list, the counterparty, the True abandoned flag and the closing
        // note.
        FreeOrder order = new FreeOrder("7|3|1000-10%+50|Lenina 1|Mira 2|fast|Ivan|55.75|37.5|12:30|Econ|2.5"
                + "|#ff0000|#00ff00|4x2,5x1|ACME|True|call", true, Arrays.asList(kid, pet, other));

        assertEquals(Integer.valueOf(7), order.getOrderId());
        assertEquals(Integer.valueOf(3), order.regionId);
        // 1000-10%+50: taking 10 percent off 1000 leaves 900, and adding 50 gives 950.
        assertEquals(0, new BigDecimal(950).compareTo(order.getTotal()));
        assertEquals("Lenina 1", order.getSrc());
        assertEquals("Mira 2", order.getDst());
        // The comment gains the short names of the listed extras, with a count shown only when it
        // is above one: 4x2 becomes "Kid x2", and 5x1 is just "Pet".
        assertEquals("fast Kid x2, Pet", order.getComment());
        assertEquals(55.75f, order.latitude, 0);
        assertEquals(Double.valueOf(2.5), order.weight);
        assertEquals(Integer.valueOf(Color.RED), order.getForegroundColor());
        // Only the extras named in the line are kept, in the line's order; extra 6 is known but
        // unlisted, so it is absent.
        assertEquals(Arrays.asList(kid, pet), order.extras);
        assertEquals("ACME", order.getCounterparty());
        assertTrue(order.isAbandoned());
        assertEquals("call", order.note);

        // A four-field line with a null extras list is still accepted.
        FreeOrder percent = new FreeOrder("8|1|7000+7%|A", true, null);
        assertEquals("7%", percent.marginPercent);
        // The percentage is kept as text and applied to the base: 7000 plus 490 is 7490. With
        // 1.1%, the 11 added to 1000 gives 1011, so fractional percentages count.
        assertEquals(0, new BigDecimal(7490).compareTo(percent.getTotal()));
        assertEquals(0, new BigDecimal(1011).compareTo(new FreeOrder("9|1|1000+1.1%|A", true, null).getTotal()));
    }
}
