/*
 * Fills the order-content slot with a single line that formats the order's id through
 * order_number, and leaves the details area empty.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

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
        // Null tells onCreateView to add no details child.
        return null;
    }
}
