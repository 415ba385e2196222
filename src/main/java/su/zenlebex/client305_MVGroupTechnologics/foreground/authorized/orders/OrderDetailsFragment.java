package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.common.CurrencyFormat;
import app.ui.StringUtils;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.OrderExtra;
import su.zenlebex.client305_MVGroupTechnologics.ui.widgets.route.TextRouteView;

/**
 * An order's details: its number, price, client, comment and extras, and its route drawn as
 * text, from the source by the stops to the destination.
 */
public class OrderDetailsFragment extends Fragment {
    private static final String ARG_ORDER = "order";
    private static final String ARG_ORIENTATION = "orientation";

    private Order order;
    private TextView info;
    private TextRouteView route;

    public static OrderDetailsFragment newInstance(Order order) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ORDER, order);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The details while the order waits on someone: the offer on the driver, the client on the
     * driver at the place. The orientation is the screen's (Configuration.ORIENTATION_*): in
     * landscape the route stands beside the number, else below it.
     */
    public static OrderDetailsFragment newWaitingInstance(Order order, int orientation) {
        OrderDetailsFragment fragment = newInstance(order);
        fragment.requireArguments().putInt(ARG_ORIENTATION, orientation);
        return fragment;
    }

    /**
     * Shows another state of the order; kept in the arguments, so a view made later shows it too.
     */
    public void setOrder(Order order) {
        this.order = order;
        requireArguments().putParcelable(ARG_ORDER, order);
        if (route != null) {
            showOrder();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        order = requireArguments().getParcelable(ARG_ORDER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_order_details, container, false);
        boolean landscape = requireArguments().getInt(ARG_ORIENTATION) == Configuration.ORIENTATION_LANDSCAPE;
        view.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        info = view.findViewById(R.id.orderDetailsInfo);
        route = view.findViewById(R.id.orderDetailsRoute);
        // The route view reads its order when it is first laid out.
        showOrder();
        return view;
    }

    /**
     * The number, then the price, the client, the comment and the extras that the order has.
     */
    private void showOrder() {
        Order shown = order != null ? order : new Order();
        StringBuilder text = new StringBuilder(getString(R.string.order_number, shown.getId()));
        if (shown.hasCost()) {
            text.append('\n').append(getString(R.string.order_cost, CurrencyFormat.formatDecimal(requireContext(), shown.getCost(), true)));
        }
        String client = shown.hasClient() ? shown.getClient().getDisplayName(requireContext()) : null;
        if (!StringUtils.isEmpty(client)) {
            text.append('\n').append(getString(R.string.order_client, client));
        }
        if (!StringUtils.isEmpty(shown.getComment())) {
            text.append('\n').append(getString(R.string.order_comment, shown.getComment()));
        }
        if (shown.hasExtras()) {
            List<String> names = new ArrayList<>();
            for (OrderExtra extra : shown.getExtras()) {
                names.add(extra.getName());
            }
            text.append('\n').append(getString(R.string.order_extras, StringUtils.join(names, ", ")));
        }
        info.setText(text);
        route.setOrder(shown);
    }
}
