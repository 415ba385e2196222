package skat.connection;

/**
 * Told once a connection has set up its reader and writer for the first time.
 */
public interface ConnectionCreationListener {
    void connectionCreated(SkatConnection connection);
}
