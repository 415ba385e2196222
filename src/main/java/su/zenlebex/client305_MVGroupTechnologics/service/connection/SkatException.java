/*
 * A checked exception type with a no-message constructor and a message constructor.
 */
package su.zenlebex.client305_MVGroupTechnologics.service.connection;

public class SkatException extends Exception {
    public SkatException() {
        super();
    }

    public SkatException(String message) {
        super(message);
    }
}
