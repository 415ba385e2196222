package statuspanel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The status panel's bottom line: the driver's orders and pre-orders, and the address of the next
 * one while an order runs.
 */
public class BottomStatusPanelFragment extends Fragment {
    private Integer orders;
    private int preOrders;
    private String nextAddress;
    private TextView text;

    public static BottomStatusPanelFragment newInstance() {
        return new BottomStatusPanelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(inflater.getContext());
        text.setId(R.id.bottomStatusPanelText);
        show();
        return text;
    }

    @Override
    public void onDestroyView() {
        text = null;
        super.onDestroyView();
    }

    /** The counts of the driver's orders and pre-orders, and the next order's address (or null). */
    public void showAlert(int orders, int preOrders, String nextAddress) {
        this.orders = orders;
        this.preOrders = preOrders;
        this.nextAddress = nextAddress;
        show();
    }

    private void show() {
        if (text != null && orders != null) {
            text.setText(getString(R.string.status_orders, orders, preOrders)
                    + (nextAddress == null ? "" : "\n" + getString(R.string.status_next_order, nextAddress)));
        }
    }
}
