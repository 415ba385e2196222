package su.zenlebex.client305_MVGroupTechnologics.service;

import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * Orders that come while the driver is on a trip (ORDONRUNJSON).
 */
public class OrderDispatcher {
    private final SkatService service;
    private final DatabaseHelper database;

    public OrderDispatcher(SkatService service, DatabaseHelper database) {
        this.service = service;
        this.database = database;
    }

    /**
     * An order the server already gave the driver (active) is kept as accepted, to be driven next;
     * another one is offered beside the trip (mode 2), to be accepted with the arrival minutes.
     */
    public void onOrderOnRun(Order order, boolean active) {
        if (active)
            order.setAccepted(true);
        service.updateOrder(order);
        if (!active)
            service.requestOrder(order, 2);
    }
}
