package skat.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client305_MVGroupTechnologics.model.SkatCommand;

/**
 * Reads the server's lines on a thread of its own and hands each to the connection as a
 * SkatCommand. Lines that arrive before listen(), or after pause(), are held until the next
 * listen(). When the server closes the socket, or reading fails, the connection hears of it.
 * The client's packets go out through it: sendRaw takes a whole packet, sendFormatted builds
 * "$NAME;param;param…".
 */
class PacketReader {
    private final SkatConnection connection;
    private final List<String> held = new ArrayList<>();
    private boolean listening = false;
    private volatile boolean done = false;

    PacketReader(SkatConnection connection) {
        this.connection = connection;
    }

    void start() {
        final BufferedReader in = connection.rawReader;
        done = false;
        Thread thread = new Thread("skat reader") {
            @Override
            public void run() {
                read(in);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void read(BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null && !done) {
                deliver(line);
            }
            if (!done) {
                connection.connectionClosed(null);
            }
        } catch (IOException e) {
            if (!done) {
                connection.connectionClosed(e);
            }
        }
    }

    private void deliver(String line) {
        synchronized (this) {
            if (!listening) {
                held.add(line);
                return;
            }
        }
        connection.handleResponse(new SkatCommand(line));
    }

    synchronized void listen() {
        listening = true;
        for (String line : held) {
            connection.handleResponse(new SkatCommand(line));
        }
        held.clear();
    }

    synchronized void pause() {
        listening = false;
    }

    /**
     * Drops the lines held back.
     */
    synchronized void reset() {
        held.clear();
    }

    /**
     * Stops reading: what still arrives is dropped and the end of the stream is not reported.
     */
    void stop() {
        done = true;
    }

    void shutdown() {
        stop();
        pause();
        reset();
    }

    void sendRaw(String packet) {
        connection.packetWriter.send(packet);
    }

    void sendFormatted(String name, String[] params) {
        StringBuilder packet = new StringBuilder("$").append(name);
        for (String param : params) {
            packet.append(';').append(param);
        }
        sendRaw(packet.toString());
    }
}
