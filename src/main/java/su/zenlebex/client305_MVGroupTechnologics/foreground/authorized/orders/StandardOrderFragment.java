package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * A taken order and a pre-order on its way: the accepted line (the trip's on a trip) and the details.
 */
public class StandardOrderFragment extends OrderContentFragment {
    @Override
    protected String getTitle(Order order) {
        return getString(order.isStarted() ? R.string.order_on_trip : R.string.order_accepted);
    }
}
