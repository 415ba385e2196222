package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * An order in any other status: the details alone.
 */
public class DefaultOrderFragment extends OrderContentFragment {
    @Override
    protected String getTitle(Order order) {
        return null;
    }
}
