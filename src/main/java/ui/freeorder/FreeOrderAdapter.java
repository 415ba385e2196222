/*
 * Feeds a list view of free orders. setOrders copies the incoming list and, when distance sorting
 * is enabled in preferences, sorts it with OrderComparator. getView builds each row through
 * buildOrderView, which inflates or reuses a row, keeps its child views in an OrderViewHolder tag,
 * and then runs bindOrder, applyColors and applyFontSize in that order. The distance, sorting and
 * font size preferences are read once in the constructor, but the theme is read again for every
 * row. Extra icons come from a name-to-glyph map loaded once from a JSON asset.
 */
package ui.freeorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.CurrencyFormat;
import app.ui.ColorUtils;
import app.ui.CurrencyInfo;
import app.ui.ResourceUtils;
import app.ui.StringUtils;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.FreeOrder;
import su.zenlebex.client305_MVGroupTechnologics.model.GlobalExtra;
import su.zenlebex.client305_MVGroupTechnologics.model.ParcelableJsonObject;
import su.zenlebex.client305_MVGroupTechnologics.ui.widgets.icons.Icon;

public class FreeOrderAdapter extends BaseAdapter {
    private final float baseFontSize;
    private final float increasedFontSize;
    private final float largeFontSize;
    /**
     * The ratios are fixed from theme sizes at construction. They scale the source, destination
     * and amount text relative to the user-chosen font size.
     */
    private final float largeFontRatio;
    private final float increasedFontRatio;
    private CurrencyInfo currency;
    private boolean sortEnabled = false;
    private boolean showDistance = false;

    private float fontSize;

    /**
     * Order matters here: context must be set before loadIcons opens assets, and baseFontSize must
     * be set before readFontSize, whose default case returns it. Both list switches are on when
     * their preference is missing.
     */
    public FreeOrderAdapter(Context context) {
        this.context = context;
        orders = new ArrayList<>();
        comparator = new OrderComparator();
        currency = CurrencyFormat.getCurrency(context);

        final SharedPreferences pref = App.getDefaultPreferences();
        showDistance = "1".equals(pref.getString("new_fo_showdist", "1"));
        sortEnabled = "1".equals(pref.getString("new_fo_distsort", "1"));

        loadIcons();

        baseFontSize = ResourceUtils.getAttrSize(context, R.attr.baseFontSize, true);
        increasedFontSize = ResourceUtils.getAttrSize(context, R.attr.increasedFontSize, true);
        largeFontSize = ResourceUtils.getAttrSize(context, R.attr.largeFontSize, true);
        // With a base of 16 and a large size of 24, the ratio is 1.5, so a font size of 20 gives
        // the source address 30.
        largeFontRatio = largeFontSize / baseFontSize;
        increasedFontRatio = increasedFontSize / baseFontSize;

        fontSize = readFontSize();
    }

    /**
     * Each child view is looked up once per inflated row, so a reused row skips these lookups.
     */
    private OrderViewHolder createHolder(final View view) {
        final OrderViewHolder holder = new OrderViewHolder();

        holder.src = view.findViewById(R.id.freeOrderItemSrc);
        holder.dst = view.findViewById(R.id.freeOrderItemDst);
        holder.counterpartyIcon = view.findViewById(R.id.freeOrderItemCounterPartyIcon);
        holder.abandonedIcon = view.findViewById(R.id.freeOrderItemAbandonedIcon);
        holder.name = view.findViewById(R.id.freeOrderItemName);
        holder.service = view.findViewById(R.id.freeOrderItemService);
        holder.extras = view.findViewById(R.id.freeOrderItemExtras);
        holder.amount = view.findViewById(R.id.freeOrderItemAmount);
        holder.approximateAmount = view.findViewById(R.id.freeOrderItemApproximateAmount);
        holder.distance = view.findViewById(R.id.freeOrderItemDistance);
        holder.regtime = view.findViewById(R.id.freeOrderItemRegtime);
        holder.comment = view.findViewById(R.id.freeOrderItemComment);
        return holder;
    }

    /**
     * An order foreground color replaces both the note and text colors, and an order background
     * color replaces the button background. The source line is shaded by 0.2 for the current
     * theme, with a missing theme treated as dark. The counterparty icon keeps its state-list
     * colors unless the order sets a foreground.
     */
    public void applyColors(final OrderViewHolder holder, final View orderItem, final FreeOrder order) {
        int defaultForegroundColor = ResourceUtils.getAttrColor(context, R.attr.noteFontColor);
        int defaultTextColor = ResourceUtils.getAttrColor(context, R.attr.baseFontColor);
        int defaultBackColor = ResourceUtils.getAttrColor(context, R.attr.defaultButtonBackground);
        if (order.getForegroundColor() != null) {
            defaultForegroundColor = order.getForegroundColor();
            defaultTextColor = defaultForegroundColor;
        }
        if (order.getBackgroundColor() != null) {
            defaultBackColor = order.getBackgroundColor();
        }
        orderItem.setBackgroundColor(defaultBackColor);

        final String theme = App.getDefaultPreferences().getString("theme", "dark");
        if (theme == null || theme.equals("dark")) {
            holder.src.setTextColor(ColorUtils.shadeForDarkTheme(defaultTextColor, 0.2));
        } else {
            holder.src.setTextColor(ColorUtils.shadeForLightTheme(defaultTextColor, 0.2));
        }
        holder.dst.setTextColor(defaultTextColor);
        holder.name.setTextColor(defaultTextColor);
        holder.service.setTextColor(defaultTextColor);
        holder.regtime.setTextColor(defaultTextColor);
        holder.distance.setTextColor(defaultTextColor);
        if (order.getForegroundColor() != null) {
            holder.counterpartyIcon.setTextColor(defaultTextColor);
        } else {
            holder.counterpartyIcon.setTextColor(ContextCompat.getColorStateList(context, R.color.icon_states));
        }
        holder.comment.setTextColor(defaultForegroundColor);
        holder.amount.setTextColor(defaultForegroundColor);
        holder.approximateAmount.setTextColor(defaultForegroundColor);
    }

    /**
     * Each field sets both its text and its visibility because rows are reused; leaving one out
     * would show the previous order's value.
     */
    public void bindOrder(final OrderViewHolder holder, final FreeOrder order) {
        holder.src.setText(StringUtils.isEmpty(order.getSrc()) ? context.getResources().getString(R.string.point_has_coordinates_only) : order.getSrc());

        holder.dst.setText(order.getDst());
        holder.dst.setVisibility(StringUtils.isEmpty(order.getDst()) ? View.GONE : View.VISIBLE);

        holder.name.setText(order.getName());
        // The name stays visible when only a counterparty is set, because the counterparty block
        // below writes into this same view.
        holder.name.setVisibility(StringUtils.isEmpty(order.getName()) && StringUtils.isEmpty(order.getCounterparty()) ? View.GONE : View.VISIBLE);

        holder.service.setText(order.getService());
        holder.service.setVisibility(StringUtils.isEmpty(order.getService()) ? View.GONE : View.VISIBLE);

        holder.distance.setText(String.valueOf(order.getDistance()));
        // Distance is shown only when it is non-zero and enabled, divided by 1000 with a km
        // suffix, so 1500 becomes 1.50km. The plain text set just above is either overwritten or
        // hidden.
        if (order.getDistance() != 0 && showDistance) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(String.format(Locale.US, "%.2fkm", order.getDistance() / 1000));
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        String time = order.getRegtime();
        holder.regtime.setText(time);
        holder.regtime.setVisibility(StringUtils.isEmpty(time) ? View.GONE : View.VISIBLE);

        // trim is called directly on getComment, so the comment must not be null here.
        holder.comment.setText(order.getComment().trim());
        holder.comment.setVisibility(StringUtils.isEmptyText(holder.comment.getText()) ? View.GONE : View.VISIBLE);

        String betAmount = null;
        // A total is formatted through CurrencyFormat; without one, the amount string is shown
        // unchanged. An empty result hides the view.
        final BigDecimal total = order.getTotal();
        if (total != null) {
            betAmount = String.format("%s", CurrencyFormat.formatDecimal(context, total, true));
        } else {
            betAmount = order.getAmount();
        }

        if (StringUtils.isEmpty(betAmount)) {
            holder.amount.setVisibility(View.GONE);
        } else {
            holder.amount.setText(betAmount);
            holder.amount.setVisibility(View.VISIBLE);
        }

        // The note field is shown as an approximate price with a tilde prefix, and an empty note
        // hides it.
        final String approximate = order.note;
        if (!StringUtils.isEmpty(approximate)) {
            holder.approximateAmount.setText(String.format("~%s", CurrencyFormat.formatTextAmount(context, approximate, true)));
            holder.approximateAmount.setVisibility(View.VISIBLE);
        } else {
            holder.approximateAmount.setVisibility(View.GONE);
        }

        // Icons left from a reused row are removed first. Each extra whose icon name is found in
        // the map adds one glyph in that extra's color. A color string that Color.parseColor
        // rejects makes it throw, and nothing here catches that exception.
        holder.extras.removeAllViews();
        
        GlobalExtra gextra;
        if (!order.extras.isEmpty())
        	for (Object e : order.extras ) {
        		gextra = (GlobalExtra) e;
        		if (gextra.getIconName()==null) continue;
	        	String icon = (String) icons.get(gextra.getIconName());
	        	if (StringUtils.isEmpty(icon)) continue;

                Icon iconTextView = new Icon(context);
	        	iconTextView.setText(icon);
	        	iconTextView.setTextColor(Color.parseColor(gextra.getIconColor()));

                int padding = iconTextView.dpToPx(7);
                iconTextView.setPadding(0, 0, padding, 0);
	        	iconTextView.setTextSize(ResourceUtils.getAttrSize(context, R.attr.increasedFontSize, true));

                holder.extras.addView(iconTextView);
        	}

        // With a counterparty, the name line shows either the counterparty alone or "counterparty
        // (name)".
        if (!StringUtils.isEmpty(order.getCounterparty())) {
            holder.counterpartyIcon.setVisibility(View.VISIBLE);
            if (StringUtils.isEmpty(order.getName())) {
                holder.name.setText(order.getCounterparty());
            } else {
                holder.name.setText(String.format("%s (%s)", order.getCounterparty(), order.name));
            }
        } else {
            holder.counterpartyIcon.setVisibility(View.GONE);
        }

        holder.abandonedIcon.setVisibility(order.isAbandoned() ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the stored size code to a fixed size: micro 10, small 14, big 20, large 26. normal, any
     * other code, or null falls back to the theme base size.
     */
    public float readFontSize() {
        final SharedPreferences pref = App.getDefaultPreferences();
        String sizeCode = pref.getString("foTextSize", "normal");
        if (sizeCode == null) {
            return baseFontSize;
        }

        switch (sizeCode) {
            case "micro":
                return 10;
            case "small":
                return 14;
            case "big":
                return 20;
            case "large":
                return 26;

            default:
                return baseFontSize;
        }
    }

    /**
     * A recycled view with no holder tag is returned as it is, without being bound.
     */
    public View buildOrderView(FreeOrder order, View convertView, ViewGroup viewGroup) {
        OrderViewHolder holder;
        View orderItem;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            orderItem = layoutInflater.inflate(R.layout.item_free_order, viewGroup, false);
            holder = createHolder(orderItem);
            orderItem.setTag(holder);
        } else {
            orderItem = convertView;
            holder = (OrderViewHolder) orderItem.getTag();
        }

        if (holder != null) {
            bindOrder(holder, order);
            applyColors(holder, orderItem, order);
            applyFontSize(holder);
        }
        return orderItem;
    }

    Context context;
    private Map icons;
    /**
     * The whole asset is read in one call and its JSON object is converted to a map. If the read
     * returns -1 or the read or parse fails, the map stays empty and no extra icons are drawn.
     */
    public void loadIcons(){
    	icons = new HashMap();
    	try {
    		InputStream is = context.getAssets().open("fonts/fontawesome.json");
    		
    	    int size = is.available();

    	    byte[] buffer = new byte[size];

    	    int ok = is.read(buffer);
    	    is.close();

    	    if(ok>-1) icons = ParcelableJsonObject.toMap(new JSONObject( new String(buffer, StandardCharsets.UTF_8)) );

    	    } catch (IOException | JSONException ex) {
        	    ex.printStackTrace();
        	}
    }

    private OrderComparator comparator;
    private ArrayList orders;

    /**
     * The adapter keeps its own list, so later changes to the caller's list are not seen, and null
     * simply empties it. Sorting happens only here, once per call.
     */
    public void setOrders(List newOrders) {
        orders.clear();

        if (null == newOrders) {
            notifyDataSetChanged();
            return;
        }

        orders.addAll(newOrders);
        if (sortEnabled) {
            Collections.sort(orders, comparator);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids can refer to different orders after each setOrders.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return buildOrderView((FreeOrder) getItem(i), view, viewGroup);
    }

    /**
     * Source, destination and price lines scale by the theme ratios, and the other lines use the
     * font size directly. Android's setTextSize(float) takes scaled pixels.
     */
    public void applyFontSize(final OrderViewHolder holder) {
        holder.src.setTextSize(fontSize * largeFontRatio);
        holder.dst.setTextSize(fontSize * increasedFontRatio);

        holder.distance.setTextSize(fontSize);
        holder.comment.setTextSize(fontSize);
        holder.name.setTextSize(fontSize);
        holder.service.setTextSize(fontSize);
        holder.amount.setTextSize(fontSize * increasedFontRatio);
        holder.approximateAmount.setTextSize(fontSize * increasedFontRatio);
        holder.regtime.setTextSize(fontSize);
    }

    /**
     * Класс для хранения view первого уровня.
     */
    static class OrderViewHolder {
        TextView src;
        TextView dst;
        Icon counterpartyIcon;
        Icon abandonedIcon;
        TextView name;
        TextView service;
        ViewGroup extras;
        TextView amount;
        TextView approximateAmount;
        TextView distance;
        TextView regtime;
        TextView comment;
    }

    /**
     * Sorts nearest first by distance rounded to a whole number. A distance that rounds to zero
     * counts as 999999999, so orders without a distance go last; for example, 1200.4 and 0 compare
     * as 1200 against 999999999.
     */
    public static class OrderComparator implements Comparator {

        public OrderComparator() {
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareOrders((FreeOrder) o, (FreeOrder) o1);
        }

        public int compareOrders(FreeOrder order1, FreeOrder order2) {
            int d1 = Math.round(order1.distance);
            int d2 = Math.round(order2.distance);

            if (d1 == 0) d1 = 999999999;
            if (d2 == 0) d2 = 999999999;

            return d1 - d2;
        }
    }
}
