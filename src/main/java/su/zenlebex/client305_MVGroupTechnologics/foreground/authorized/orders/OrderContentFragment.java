package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * The part of the order screen that shows the order as its status has it: a line telling the
 * state, and the order's details below it. The order screen makes the subclass the status calls
 * for, and binds each later state of the order to it while the status keeps that subclass.
 */
public abstract class OrderContentFragment extends Fragment {
    private static final String ARG_ORDER = "order";
    private static final String DETAILS_TAG = "OrderDetailsFragment";

    protected Order order;
    private TextView title;

    /**
     * A content fragment of the given subclass for the order; null for a class that is none.
     */
    public static OrderContentFragment create(Class fragmentClass, Order order) {
        try {
            OrderContentFragment fragment = (OrderContentFragment) fragmentClass.newInstance();
            Bundle args = new Bundle();
            args.putParcelable(ARG_ORDER, order);
            fragment.setArguments(args);
            return fragment;
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    public void bind(Order order) {
        this.order = order;
        showOrder();
    }

    /**
     * The line telling the order's state; null for none.
     */
    protected abstract String getTitle(Order order);

    /**
     * The details shown below the line; null for none.
     */
    protected OrderDetailsFragment createDetails(Order order) {
        return OrderDetailsFragment.newInstance(order);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        order = requireArguments().getParcelable(ARG_ORDER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_content, container, false);
        title = view.findViewById(R.id.orderContentTitle);
        if (getChildFragmentManager().findFragmentByTag(DETAILS_TAG) == null) {
            OrderDetailsFragment details = createDetails(order);
            if (details != null) {
                getChildFragmentManager().beginTransaction().replace(R.id.orderDetails, details, DETAILS_TAG).commit();
            }
        }
        showOrder();
        return view;
    }

    private void showOrder() {
        if (title == null) {
            return;
        }
        String text = getTitle(order);
        title.setText(text);
        title.setVisibility(text != null ? View.VISIBLE : View.GONE);
        OrderDetailsFragment details = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag(DETAILS_TAG);
        if (details != null) {
            details.setOrder(order);
        }
    }
}
