/*
 * Fills the order-content slot with the fixed order_review line only; the order's own values are
 * never read.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * An order under review: the review line alone.
 */
public class ReviewOrderFragment extends OrderContentFragment {
    @Override
    protected String getTitle(Order order) {
        return getString(R.string.order_review);
    }

    @Override
    protected OrderDetailsFragment createDetails(Order order) {
        // With null here, the parent adds no details child below the line.
        return null;
    }
}
