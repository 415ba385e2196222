package su.zenlebex.client305_MVGroupTechnologics.foreground;

/**
 * A screen that handles the back key itself.
 */
public interface BackHandler {
    /**
     * @return true when the screen took the key, false to leave it to the host
     */
    boolean onBackPressed();
}
