package skat.connection;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.ui.Logger;

/**
 * Writes the client's packets to the server on a thread of its own, each as one line, in the
 * order they were sent. Packets sent before start() wait in the queue.
 */
class PacketWriter {
    private final SkatConnection connection;
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private volatile boolean done = false;
    private Thread thread;

    PacketWriter(SkatConnection connection) {
        this.connection = connection;
    }

    void send(String packet) {
        queue.add(packet);
    }

    void start() {
        final BufferedWriter out = connection.rawWriter;
        done = false;
        thread = new Thread("skat writer") {
            @Override
            public void run() {
                write(out);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void write(BufferedWriter out) {
        try {
            while (!done) {
                String packet = queue.take();
                out.write(packet);
                out.write('\n');
                if (queue.isEmpty()) {
                    out.flush();
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            // the reader sees the broken session and reports it
            Logger.info("skat", "writer: " + e.getMessage());
        }
    }

    /**
     * Pushes out what is written but still buffered.
     */
    void flush() {
        try {
            connection.rawWriter.flush();
        } catch (IOException e) {
            Logger.info("skat", "writer: " + e.getMessage());
        }
    }

    /**
     * Drops the packets not yet written.
     */
    void reset() {
        queue.clear();
    }

    void stop() {
        done = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    void close() {
        stop();
        reset();
    }
}
