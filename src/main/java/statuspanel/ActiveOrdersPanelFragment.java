/*
 * Shows one tappable line for the driver's current order, read from the bound service. Once the
 * service connects, the fragment subscribes to the service's state events with code 10 and then
 * reads the order at once. After that, each such event reads it again. The line is hidden while
 * there is no order or the order is pending. A tap opens the order screen with the id last shown.
 */
package statuspanel;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.NavOptionsHelper;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.ServiceFragment;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * The driver's current order once taken, its number and status, read again on each order change
 * the service tells of (state 10); a tap opens its order screen. Hidden while there is none.
 */
public class ActiveOrdersPanelFragment extends ServiceFragment {
    private TextView text;
    /**
     * Set only when an order is read. The line is visible only after that, so a tap never sends
     * the initial 0 unless an order really has that id.
     */
    private int orderId;

    public static ActiveOrdersPanelFragment newInstance() {
        return new ActiveOrdersPanelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(inflater.getContext());
        text.setId(R.id.activeOrderText);
        text.setVisibility(View.GONE);
        text.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putInt("orderId", orderId);
            navController.navigate(R.id.orderFragment, args, NavOptionsHelper.defaultOptions());
        });
        return text;
    }

    @Override
    public void onDestroyView() {
        text = null;
        super.onDestroyView();
    }

    @Override
    protected void onServiceConnected() {
        // The immediate call is needed because the subscription only reacts to later events;
        // without it the line would stay hidden until the first change.
        eventManager.subscribe("SkatServiceState", 10, (code, bundle) -> showOrder());
        showOrder();
    }

    private void showOrder() {
        // Events can arrive after onDestroyView has cleared the view or before the service is
        // bound; both cases are skipped, not failed.
        if (text == null || service == null) {
            return;
        }
        try {
            Order order = service.getCurrentOrder();
            // A pending order is hidden like no order, yet its id and text are still stored, so
            // the line is ready when it stops pending.
            text.setVisibility(order == null || order.isPending() ? View.GONE : View.VISIBLE);
            if (order != null) {
                orderId = order.getId();
                text.setText(getString(R.string.status_current_order, order.getId(), order.getStatus()));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
