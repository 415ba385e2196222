package skat.connection;

/**
 * Hears what happens to the connection: onError for a connect or a session that fails with an
 * error, onDisconnected for a session that the server ends. onReconnected is the service's hook
 * for a session started again; nothing in this layer reports that yet.
 */
public interface ErrorListener {
    void onError(Exception e);

    void onDisconnected();

    void onReconnected();
}
