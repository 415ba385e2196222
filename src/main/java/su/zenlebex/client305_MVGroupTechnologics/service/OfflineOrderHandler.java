package su.zenlebex.client305_MVGroupTechnologics.service;

/**
 * The orders the driver took while offline, whose details the server would send later. No part of
 * the app takes an order offline, so it holds none: every detail goes to the service's own
 * handling.
 */
public class OfflineOrderHandler {
    public OfflineOrderHandler(SkatService service) {
    }

    public void onSessionStarted() {
    }

    /**
     * True when the details (an order id or an order's JSON) are for an offline order.
     */
    public boolean handleDetails(String details) {
        return false;
    }

    public void remove(String orderId) {
    }
}
