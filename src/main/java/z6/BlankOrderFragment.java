package z6;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

import t6.OrderContentFragment;

import v6.OrderDetailsFragment;

/**
 * An order with no status yet: its number alone.
 */
public class BlankOrderFragment extends OrderContentFragment {
    @Override
    protected String getTitle(Order order) {
        return getString(R.string.order_number, order.getId());
    }

    @Override
    protected OrderDetailsFragment createDetails(Order order) {
        return null;
    }
}
