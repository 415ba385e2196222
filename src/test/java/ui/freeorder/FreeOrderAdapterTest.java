/*
 * Robolectric tests that build FreeOrder objects from pipe-separated field strings and one global
 * extra, then pass them to FreeOrderAdapter and inspect the rows that getView inflates. The checks
 * cover visible text, colours, text sizes, extra icons, and the order of items, including how the
 * distance-sort preference and the font-size preference stored in App's default preferences change
 * the result.
 */
package ui.freeorder;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.FreeOrder;
import su.zenlebex.client305_MVGroupTechnologics.model.GlobalExtra;

@RunWith(RobolectricTestRunner.class)
public class FreeOrderAdapterTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.SkatTheme_Default);
    /**
     * The far order's "4x1" field refers to this extra by id 4, and its row shows one red icon.
     */
    private final List<GlobalExtra> extras = Collections.singletonList(
            new GlobalExtra(new JSONObject("{\"id\":4,\"short_name\":\"Kid\",\"icon_name\":\"child\",\"icon_color\":\"#ff0000\"}")));

    /**
     * The field initializer calls the JSONObject constructor, which throws a checked
     * JSONException, so the constructor must declare it.
     */
    public FreeOrderAdapterTest() throws Exception {
    }

    private FreeOrder order(String fields, float distance) {
        FreeOrder order = new FreeOrder(fields, true, extras);
        order.setDistance(distance);
        return order;
    }

    private String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden views read as null, so one assertion covers both visibility and text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void rowsShowTheOrdersNearestFirstWithColoursExtrasAndFontSize() {
        // The size preference is set before the adapter is built; the name then measures 20 sp,
        // the source 1.5 times that and the destination 1.25 times.
        App.getDefaultPreferences().edit().putString("foTextSize", "big").commit();
        FreeOrder far = order("7|3|1000+300|Lenina 1|Mira 2|Call me|Ivan|55.75|37.5|12:30|Comfort|0|#ff00ff00||4x1|Acme|True|1200", 2500);
        // A distance of 0 sorts after the measured orders: the expected order is near (800), far
        // (2500), unknown.
        FreeOrder unknown = order("8|3|500|Gagarina 5", 0);
        // An empty source field makes the row show the coordinates-only string instead.
        FreeOrder near = order("9|3|700||Sovetskaya 3", 800);
        FreeOrderAdapter adapter = new FreeOrderAdapter(context);
        adapter.setOrders(Arrays.asList(far, unknown, near));
        ViewGroup list = new ListView(context);

        View row = adapter.getView(0, null, list);
        assertEquals(context.getString(R.string.point_has_coordinates_only), text(row, R.id.freeOrderItemSrc));
        assertEquals("Sovetskaya 3", text(row, R.id.freeOrderItemDst));
        // 800 metres is shown as 0.80 km with two decimals.
        assertEquals("0.80km", text(row, R.id.freeOrderItemDistance));
        assertEquals(null, text(row, R.id.freeOrderItemName));
        assertEquals(View.GONE, row.findViewById(R.id.freeOrderItemCounterPartyIcon).getVisibility());
        // An order without its own colour gets this background and light destination text.
        assertEquals(0xFF303030, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(0xFFEEEEEE, ((TextView) row.findViewById(R.id.freeOrderItemDst)).getCurrentTextColor());

        // The first row is passed back in as the convert view, so fields hidden for the near order
        // must reappear for the far one.
        row = adapter.getView(1, row, list);
        assertEquals("Lenina 1", text(row, R.id.freeOrderItemSrc));
        assertEquals("2.50km", text(row, R.id.freeOrderItemDistance));
        assertEquals("Acme (Ivan)", text(row, R.id.freeOrderItemName));
        assertEquals("Comfort", text(row, R.id.freeOrderItemService));
        assertEquals("12:30", text(row, R.id.freeOrderItemRegtime));
        // The amount field "1000+300" is shown summed as 1300.
        assertEquals("1300 ₽", text(row, R.id.freeOrderItemAmount));
        assertEquals("~1200 ₽", text(row, R.id.freeOrderItemApproximateAmount));
        assertEquals(View.VISIBLE, row.findViewById(R.id.freeOrderItemCounterPartyIcon).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.freeOrderItemAbandonedIcon).getVisibility());
        ViewGroup icons = row.findViewById(R.id.freeOrderItemExtras);
        assertEquals(1, icons.getChildCount());
        assertEquals("☺", ((TextView) icons.getChildAt(0)).getText().toString());
        assertEquals(Color.RED, ((TextView) icons.getChildAt(0)).getCurrentTextColor());
        TextView dst = row.findViewById(R.id.freeOrderItemDst);
        assertEquals(0xFF00FF00, dst.getCurrentTextColor());
        // On the dark theme the source is shaded a fifth of the way toward white.
        assertEquals(0xFF33FF33, ((TextView) row.findViewById(R.id.freeOrderItemSrc)).getCurrentTextColor());
        // scaledDensity converts the expected sp sizes to the pixel sizes that getTextSize
        // returns.
        float sp = context.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(20 * sp, ((TextView) row.findViewById(R.id.freeOrderItemName)).getTextSize(), 0.01);
        assertEquals(20 * 1.5f * sp, ((TextView) row.findViewById(R.id.freeOrderItemSrc)).getTextSize(), 0.01);
        assertEquals(20 * 1.25f * sp, dst.getTextSize(), 0.01);

        assertEquals(unknown, adapter.getItem(2));
        // With this preference set to "0", a new adapter keeps far, the first order given, at
        // index 0.
        App.getDefaultPreferences().edit().putString("new_fo_distsort", "0").commit();
        adapter = new FreeOrderAdapter(context);
        adapter.setOrders(Arrays.asList(far, unknown, near));
        assertEquals(far, adapter.getItem(0));
    }

    @Test
    public void theCounterpartyIconOfAnOrderWithoutItsOwnColourTakesTheIconStateColours() {
        FreeOrderAdapter adapter = new FreeOrderAdapter(context);
        // This order has a counterparty but no colour field.
        adapter.setOrders(Collections.singletonList(order("10|3|500|Gagarina 5||||55.7|37.6|||0||||Acme", 0)));

        TextView icon = adapter.getView(0, null, new ListView(context)).findViewById(R.id.freeOrderItemCounterPartyIcon);
        assertEquals(0xFF42A5F5, icon.getCurrentTextColor());
        // The icon's colour state list is blue by default and orange when pressed.
        assertEquals(0xFFFF9800, icon.getTextColors().getColorForState(new int[] {android.R.attr.state_pressed}, 0));
    }
}
