package z6;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;

import t6.OrderContentFragment;

/**
 * An order in any other status: the details alone.
 */
public class DefaultOrderFragment extends OrderContentFragment {
    @Override
    protected String getTitle(Order order) {
        return null;
    }
}
