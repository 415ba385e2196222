/*
 * Runs SkatConnection against a DispatchServerProcess on a local port that accepts the login
 * "driver" with the password "secret". It covers the login answer, request and reply matching by
 * sequence number, request timeouts, failures without a session, loss of the socket, and the
 * switch to the reserve server. Each test gets a fresh server, and stop closes the connection
 * before the server. Commands the connection pushes land in a blocking queue, so the test thread
 * can wait with a timeout for answers that arrive asynchronously.
 */
package skat.connection;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.ui.RequestCallback;
import su.zenlebex.client305_MVGroupTechnologics.DispatchServerProcess;
import su.zenlebex.client305_MVGroupTechnologics.model.SkatCommand;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;
import su.zenlebex.client305_MVGroupTechnologics.service.connection.SkatException;

@RunWith(RobolectricTestRunner.class)
public class SkatConnectionTest {
    private final BlockingQueue<SkatCommand> commands = new LinkedBlockingQueue<>();
    private DispatchServerProcess server;
    private SkatConnection connection;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take a free port, read later from server.port.
        server = DispatchServerProcess.start(0, "driver", "secret");
    }

    @After
    public void stop() {
        // Some tests never log in, so there may be no connection to close.
        if (connection != null) {
            connection.close();
        }
        server.close();
    }

    private ClientSettings settings(int mainPort, int reservPort, String password) {
        // Settings live in a private preferences file that ClientSettings reads. Most tests pass
        // reserve port 0, so only the main server is in play.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
        prefs.edit().putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(mainPort))
                .putString("reservServer", "127.0.0.1").putString("reservPort", String.valueOf(reservPort))
                .putString("login", "driver").putString("password", password).commit();
        return new ClientSettings(prefs);
    }

    /** Connects and logs in as SkatClientImpl.connectIfNeeded does; returns the server's answer. */
    private SkatCommand logIn(ClientSettings settings) throws Exception {
        connection = new SkatConnection(settings, "1", "test");
        connection.setConnectionListener(commands::add);
        connection.connect();
        connection.loginWithCredentials();
        // Waits until the server has seen the login line, then takes the first pushed command, for
        // up to 20 s.
        server.await("$LGN;driver;");
        return commands.poll(20, SECONDS);
    }

    @Test
    public void loginGetsSessionId() throws Exception {
        SkatCommand answer = logIn(settings(server.port, 0, "secret"));
        assertTrue(answer.is("SID"));
        // The first argument of SID is the session id, "1" here.
        assertEquals("1", answer.getArgs().get(0));
        assertTrue(connection.isAuthorized());
    }

    @Test
    public void wrongPasswordGetsNotlogin() throws Exception {
        SkatCommand answer = logIn(settings(server.port, 0, "wrong"));
        assertTrue(answer.is("ERR"));
        assertEquals("notlogin", answer.getArgs().get(0));
        assertFalse(connection.isAuthorized());
    }

    @Test
    public void requestGetsItsReplyOrFailsAfterTimeout() throws Exception {
        logIn(settings(server.port, 0, "secret"));
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onResponse(String data, String error, List args) {
                answers.add(data + " " + error + " " + args);
            }
        };
        connection.sendRequest("SETPROFILE", "2", callback);
        // The request line reads "$;sequence;command;argument", and the sequence starts at 0 and
        // rises by one per request: 0, 1, 2.
        assertEquals("$;0;SETPROFILE;2", server.await("$;"));
        // The reply ";0;SETPROFILE;ok" is matched by sequence 0 and gives data "ok" with a null
        // error and null args.
        server.send(";0;SETPROFILE;ok");
        assertEquals("ok null null", answers.poll(20, SECONDS));

        connection.sendRequest("SETPROFILE", "3", callback);
        server.await("$;1;");
        // ";1;ERR;ProfileException;busy" gives null data, the error name ProfileException and the
        // args [busy].
        server.send(";1;ERR;ProfileException;busy");
        assertEquals("null ProfileException [busy]", answers.poll(20, SECONDS));

        connection.sendRequest("UNBINDORD", "5", callback);
        server.await("$;2;UNBINDORD;5");
        // The server never answers sequence 2, so moving the main looper's clock on by 5 s fires
        // the timeout, which arrives with empty args.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("null TimeoutException []", answers.poll(20, SECONDS));
    }

    @Test
    public void requestWithoutSessionFailsAtOnce() throws Exception {
        final List<String> answers = new ArrayList<>();
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onResponse(String data, String error, List args) {
                answers.add(data + " " + error + " " + args);
            }
        };
        new SkatConnection(settings(server.port, 0, "secret"), "1", "test").sendRequest("SETPROFILE", "2", callback);
        logIn(settings(server.port, 0, "secret"));
        connection.close();
        connection.sendRequest("SETPROFILE", "3", callback);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A connection that never connected and one that has been closed each answer
        // SendException. The 5 s idle adds no timeout answer after that, so the list holds exactly
        // two entries.
        assertEquals("[null SendException [], null SendException []]", answers.toString());
    }

    @Test
    public void resetWithoutSessionKeepsGoing() {
        ServiceController<SkatService> controller = Robolectric.buildService(SkatService.class).create();
        // resetConnection on the client of a just-created service with no session must return
        // without throwing.
        new SkatClientImpl(controller.get()).resetConnection();
        controller.destroy();
    }

    @Test
    public void serverClosingTheSocketReachesErrorListener() throws Exception {
        logIn(settings(server.port, 0, "secret"));
        final CountDownLatch closed = new CountDownLatch(1);
        connection.setErrorListener(new ErrorListener() {
            @Override
            public void onError(Exception e) {
                closed.countDown();
            }

            @Override
            public void onDisconnected() {
                closed.countDown();
            }

            @Override
            public void onReconnected() {
            }
        });
        server.close();
        // Either onError or onDisconnected releases the latch, so the test accepts either path.
        assertTrue(closed.await(20, SECONDS));
        assertFalse(connection.isConnected());
    }

    @Test
    public void backupServerTakesOverWhenMainFails() throws Exception {
        int deadPort;
        // Binding and then closing a ServerSocket leaves a port where nothing listens, so
        // connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        ClientSettings settings = settings(deadPort, server.port, "secret");
        SkatConnection failing = new SkatConnection(settings, "1", "test");
        for (int i = 0; i < 3; i++) {
            assertThrows(SkatException.class, failing::connect);
        }
        // After those three failures, logIn with the same settings object reaches the reserve
        // server, and secondServer is set.
        assertTrue(logIn(settings).is("SID"));
        assertTrue(settings.secondServer);
    }
}
