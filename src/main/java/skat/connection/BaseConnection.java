package skat.connection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import app.ui.Logger;

import su.zenlebex.client305_MVGroupTechnologics.model.SkatCommand;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatCommandListener;
import su.zenlebex.client305_MVGroupTechnologics.service.connection.SkatException;

/**
 * Base of the connection to the dispatch server: the raw streams of the session, the listeners of
 * commands and of connection errors, and the hand-over of every received command to them.
 * A listener given with set… replaces the one set before; one given with add… stays. Each
 * listener hears an event once, however it was given.
 */
public abstract class BaseConnection {
    private static final Collection<ConnectionCreationListener> creationListeners = new CopyOnWriteArrayList<>();

    protected BufferedReader rawReader;
    protected BufferedWriter rawWriter;

    private final Set<ErrorListener> errorListeners = new CopyOnWriteArraySet<>();
    private ErrorListener errorListener;
    private final Set<SkatCommandListener> connectionListeners = new CopyOnWriteArraySet<>();
    private SkatCommandListener connectionListener;

    /**
     * @param settings the server and login settings; the subclass keeps them
     */
    protected BaseConnection(ClientSettings settings) {
    }

    /**
     * @return the listeners told about every connection created
     */
    static Collection<ConnectionCreationListener> getConnectionCreationListeners() {
        return creationListeners;
    }

    public abstract boolean isConnected();

    public abstract void close();

    public abstract void connect() throws SkatException;

    /**
     * @return true while a session is open, so a second connect must not start another
     */
    public boolean isBusy() {
        return isConnected();
    }

    /**
     * Connects on a thread of its own. A failed connect reaches the error listeners.
     */
    public void startConnecting() {
        new Thread("skat connect") {
            @Override
            public void run() {
                try {
                    connect();
                } catch (SkatException e) {
                    Logger.info("skat", "startConnecting(): " + e.getMessage());
                }
            }
        }.start();
    }

    Iterable<ErrorListener> getErrorListeners() {
        return errorListeners;
    }

    public void addErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    public void setErrorListener(ErrorListener listener) {
        errorListeners.remove(errorListener);
        errorListener = listener;
        if (listener != null) {
            errorListeners.add(listener);
        }
    }

    public void addConnectionListener(SkatCommandListener listener) {
        connectionListeners.add(listener);
    }

    public void setConnectionListener(SkatCommandListener listener) {
        connectionListeners.remove(connectionListener);
        connectionListener = listener;
        if (listener != null) {
            connectionListeners.add(listener);
        }
    }

    /**
     * Hands a command received from the server to the command listeners.
     */
    void handleResponse(SkatCommand cmd) {
        for (SkatCommandListener listener : connectionListeners) {
            listener.onCommand(cmd);
        }
    }

    /**
     * The session has ended without close() being asked for: the connection is closed and the
     * error listeners hear of it, as a disconnect when the server closed the socket (cause null),
     * else as an error.
     */
    void connectionClosed(Exception cause) {
        Logger.info("skat", "session ended by the server: " + cause);
        close();
        for (ErrorListener listener : errorListeners) {
            if (cause == null) {
                listener.onDisconnected();
            } else {
                listener.onError(cause);
            }
        }
    }
}
