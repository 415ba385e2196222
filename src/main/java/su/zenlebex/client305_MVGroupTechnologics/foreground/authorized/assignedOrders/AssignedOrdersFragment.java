package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.assignedOrders;

import androidx.fragment.app.Fragment;

/**
 * The driver's own orders. A destination of the status panel's navigation; empty until the screen
 * is written.
 */
public class AssignedOrdersFragment extends Fragment {
}
