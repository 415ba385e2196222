package su.zenlebex.client305_MVGroupTechnologics.service;

/**
 * A screen waiting for the fiscal check of an order (ORDERCHECK) to be registered.
 */
public interface CheckDialog {
    void onCheckResult(boolean registered);
}
