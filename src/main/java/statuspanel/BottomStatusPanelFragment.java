package statuspanel;

import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The status panel's bottom line: the driver's orders and pre-orders, and the address of the next
 * one while an order runs.
 */
public class BottomStatusPanelFragment extends StatusLineFragment {
    private Integer orders;
    private int preOrders;
    private String nextAddress;

    public BottomStatusPanelFragment() {
        super(R.id.bottomStatusPanelText);
    }

    public static BottomStatusPanelFragment newInstance() {
        return new BottomStatusPanelFragment();
    }

    /** The counts of the driver's orders and pre-orders, and the next order's address (or null). */
    public void showOrderCounts(int orders, int preOrders, String nextAddress) {
        this.orders = orders;
        this.preOrders = preOrders;
        this.nextAddress = nextAddress;
        show();
    }

    @Override
    protected String line() {
        if (orders == null) {
            return "";
        }
        return getString(R.string.status_orders, orders, preOrders)
                + (nextAddress == null ? "" : "\n" + getString(R.string.status_next_order, nextAddress));
    }
}
