package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * The driver at the place, the client told or paid waiting: the waiting line, and the details
 * laid out for the screen's orientation.
 */
public class ActiveOrderFragment extends OrderContentFragment {
    @Override
    protected String getTitle(Order order) {
        return getString(R.string.order_waiting);
    }

    @Override
    protected OrderDetailsFragment createDetails(Order order) {
        return OrderDetailsFragment.newWaitingInstance(order, getResources().getConfiguration().orientation);
    }
}
