package su.zenlebex.client305_MVGroupTechnologics;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the dispatch-server stand-in (stubs/server/DispatchServer.java) as a process
 * on 127.0.0.1, so that a test plays the dispatcher. send() gives the logged-in client a line,
 * await() waits for a line that the client sent, close() ends the process and so closes the
 * client's socket.
 */
public class DispatchServerProcess implements Closeable {
    private static final long WAIT_SECONDS = 20;

    /** The port the stand-in listens on. */
    public final int port;
    private final Process process;
    private final PrintWriter input;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    /**
     * Starts the stand-in on the given port (0: any free one) with the login and password it
     * accepts, and waits until it listens.
     */
    public static DispatchServerProcess start(int port, String login, String password) throws IOException, InterruptedException {
        return new DispatchServerProcess(port, login, password);
    }

    private DispatchServerProcess(int port, String login, String password) throws IOException, InterruptedException {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/server/DispatchServer.java", String.valueOf(port), login, password)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        input = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread thread = new Thread(() -> {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        this.port = Integer.parseInt(await(""));
    }

    /**
     * Sends a line to the clients that have logged in (the stand-in holds it until one has).
     */
    public void send(String line) {
        input.println(line);
    }

    /**
     * Waits for the next line the client sends that starts with the prefix; lines before it are
     * skipped. Fails the test when none comes in time.
     */
    public String await(String prefix) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        String line;
        do {
            line = output.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line == null) {
                throw new AssertionError("the client sent no line starting with \"" + prefix + "\"");
            }
        } while (!line.startsWith(prefix));
        return line;
    }

    @Override
    public void close() {
        process.destroy();
        try {
            process.waitFor(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }
}
