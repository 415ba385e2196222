package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * The trip of an extended order: the trip line and the details.
 */
public class ExtendedOrderFragment extends OrderContentFragment {
    @Override
    protected String getTitle(Order order) {
        return getString(R.string.order_on_trip);
    }
}
