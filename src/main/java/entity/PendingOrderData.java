/*
 * Wraps an order with a mode and timeout timestamp; its id is the order's, or null without an
 * order.
 */
package entity;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;

public class PendingOrderData implements ModelData {
    public Order order;
    public int mode;
    public long timeoutTimestamp;

    @Override
    public Integer getId() {
        return order != null ? order.getId() : null;
    }
}
