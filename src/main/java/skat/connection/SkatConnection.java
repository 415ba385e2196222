/*
 * Runs one line-based socket session with the server. connect opens a plain or SSL socket, wraps
 * it in UTF-8 streams, and starts the packet reader and writer, which are created on first use and
 * reused on later connects. It tracks connected and authorized flags and builds the $LGN login
 * packet from the shared settings. It also pairs each sendRequest with its response by a numeric
 * id, with a five-second timeout posted on an Android Handler. A session that was authorized
 * before a failure leaves reconnectPending set, so the next connect logs in again. close clears
 * that flag and tears everything down.
 */
package skat.connection;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;

import app.ui.RequestCallback;
import app.ui.PasswordCrypto;
import app.ui.Logger;

import su.zenlebex.client305_MVGroupTechnologics.model.SkatCommand;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;
import su.zenlebex.client305_MVGroupTechnologics.service.connection.SkatException;

public class SkatConnection extends BaseConnection {
    public ClientSettings settings;
    Socket socket;
    PacketReader packetReader;
    PacketWriter packetWriter;
    String lastPacket = null;
    Handler handler;
    /**
     * Sent as a JSON array in the last field of every login packet.
     */
    private String[] capabilities = {
            "noncash.ordpay",
            "order.no_modify",
            "order.chat",
            "rate.decimalRounding",
            "cmd.usr_json"
    };
    private String sessionToken = null;
    private String clientId;
    private String clientVersion;
    private boolean connected = false;
    /**
     * Request ids start at 0 and increase by one for each sendRequest call. They are used as
     * string keys in the two maps below.
     */
    private AtomicLong requestIds = new AtomicLong(0);
    /**
     * Both maps are keyed by the request id. Whichever of the response or the timeout removes the
     * callback first delivers the result, and the other finds nothing.
     */
    private ConcurrentHashMap<String, RequestCallback> callbacks = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Runnable> timeoutTasks = new ConcurrentHashMap<>();
    /**
     * Set when an SID response arrives, and cleared by closeStreams and by a failed session start.
     */
    private boolean authorized = false;
    /**
     * Set only through setReconnectPending, which can raise it but never lower it. It is cleared
     * in close, and connect reads it to decide whether to log in again.
     */
    private boolean reconnectPending = false;
    private boolean sendPending = false;

    public SkatConnection(ClientSettings settings, String lastTariff, String clientVersion) {
        super(settings);
        this.settings = settings;
        this.clientId = lastTariff;
        this.clientVersion = clientVersion;
        // A Handler built without arguments uses the creating thread's Looper, so request timeouts
        // run on that thread.
        handler = new Handler();
    }

    private void connectSocket(ClientSettings settings) throws SkatException {
        String host = settings.getServerName();
        Integer port = settings.getPort();
        Logger.info("skat", "connect to " + host + ":" + port.toString());
        try {
            InetSocketAddress addr = new InetSocketAddress(host, port);
            Logger.info("skat", "Создаем сокет");
            socket = new Socket();
            Logger.info("skat", "Сокет создат, подключаемся. Таймаут подключения: " + settings.getTimeout());
            // The TCP connect waits at most settings.getTimeout() milliseconds before failing into
            // the catch below.
            socket.connect(addr, settings.getTimeout());
            if (settings.useSsl) {
                // The TLS socket is layered over the already connected plain socket, and the true
                // flag makes closing it also close the plain one.
                socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
            }
            Logger.info("skat", "Подключение прошло успешно");
            connected = true;
        } catch (Exception e) {
            connected = false;
            Logger.info("skat", "Could not connect to " + host + ":"
                    + port + ".");
            // A failed attempt is recorded in settings, and every registered error listener
            // receives the exception.
            settings.connectFailed();

            for (ErrorListener errorListener : getErrorListeners()) {
                errorListener.onError(e);
            }
        }
        if (socket == null) {
            Logger.info("skat", "Инициализировать сокет не удалось");
        } else {
            startSession();
        }


    }

    private void startSession() throws SkatException {
        // init is true on the first session and after a failed start, which nulls the reader and
        // writer. In that case new ones are built and creation listeners are notified. Otherwise
        // the existing pair is paused or reset and reused.
        boolean init = (packetWriter == null || packetReader == null);

        try {
            Logger.info("SKAT","Init reader and writer");
            // достаем редер и врайтер
            openStreams();
            Logger.info("SKAT","Reader and writer inicialized");

            if (init) {
                this.packetReader = new PacketReader(this);

                this.packetWriter = new PacketWriter(this);
                Logger.info("skat","reader и writer созданы");
            } else {
                packetReader.pause();
                packetWriter.reset();
            }


            packetReader.start();
            packetWriter.start();
            Logger.info("skat","reader и writer запущены");
            connected = true;
            packetReader.listen();
            if (init) {
                for (ConnectionCreationListener listener : BaseConnection.getConnectionCreationListeners()) {
                    listener.connectionCreated(this);
                    Logger.debug("skat", "connection create");
                }
            } else if (!reconnectPending) {
                // When a re-login is pending, connect sends the login and flushes afterwards, so
                // no flush is done here.
                packetWriter.flush();
            }
            Logger.debug("SKAT","Инициализация соединения прошла успешно");

        } catch (SkatException e) {
            // The cleanup stops and nulls the reader and writer so the next start takes the init
            // path. It then closes the streams and socket, carries the current authorized state
            // into reconnectPending so the next connect logs in, and rethrows.
            e.printStackTrace();
            PacketReader reader = this.packetReader;
            if (reader != null) {
                try {
                    reader.stop();
                } catch (Throwable ignored) {
                }
                packetReader = null;
            }

            PacketWriter writer = this.packetWriter;
            if (writer != null) {
                try {
                    writer.stop();
                } catch (Throwable ignored) {
                }
                packetWriter = null;
            }

            if (rawReader != null) {
                try {
                    rawReader.close();
                } catch (Throwable ignored) {
                }
                rawReader = null;
            }

            if (rawWriter != null) {
                try {
                    rawWriter.close();
                } catch (Throwable ignored) {
                }
                rawWriter = null;
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
                socket = null;
            }

            setReconnectPending(authorized);
            authorized = false;
            connected = false;
            throw e;
        }
    }


    private void openStreams() throws SkatException {

        try {

            rawReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            rawWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

        } catch (IOException e) {
            throw new SkatException("SkatError establishing connection with server.");
        }
    }

    private void setReconnectPending(boolean pending) {
        // Once pending is true, a later false leaves it unchanged until close resets it.
        if (!reconnectPending) {
            reconnectPending = pending;
        }
    }

    //disconnection from server
    @Override
    public synchronized void close() {
        // Teardown runs only when both the reader and writer exist. Clearing reconnectPending
        // keeps a deliberate close from triggering an automatic re-login.
        if (packetWriter != null && packetReader != null) {
            closeStreams();
            reconnectPending = false;
            packetReader.shutdown();
            packetReader = null;
            packetWriter.close();
            packetWriter = null;
        }
    }

    @Override
    void handleResponse(SkatCommand cmd) {
        // An SID response marks the session as authorized. A response carrying an id settles the
        // matching callback at most once, and every command is then passed to the base handler.
        if (cmd.is("SID")) {
            authorized = true;
        }
        if (cmd.getId() != null) {
            cmd.getParams();
            String id = cmd.getId();
            // Removing the callback first means a timeout that fires afterwards finds nothing and
            // stays silent.
            RequestCallback cb = callbacks.remove(id);
            if (cb != null) {
                try {
                    // This is the same lock the timeout task takes, so the timeout's cancel and
                    // the reply cannot interleave for one request.
                    synchronized (cb) {
                        Runnable runnable = timeoutTasks.get(id);
                        handler.removeCallbacks(runnable);
                        timeoutTasks.remove(id);
                        if (cmd.getError() != null) {
                            // On an error, the callback gets a null body plus the error code and
                            // message. Otherwise it gets the first response parameter with null
                            // error fields.
                            cb.onResponse(null, cmd.getError().code, cmd.getError().message);
                        } else {
                            cb.onResponse(cmd.getParams().get(0), null, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        super.handleResponse(cmd);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public void connect() throws SkatException {

        // The call returns silently when isBusy() reports true, so no second socket is opened.
        if (isBusy()) {
            return;
        }

        connectSocket(settings);
        // The automatic login runs only when an earlier session was authorized before it failed.
        // Its SkatException is printed and not rethrown.
        if (isConnected() && reconnectPending) {
            try {
                if (!settings.getLogin().equals("") && !settings.getPassword().equals("")) {
                    login(settings.getLogin(), settings.getPassword(), settings.encryptPassword);
                    packetWriter.flush();
                } else {
                    Logger.info("skat", "не задан логин или пароль");
                }
            } catch (SkatException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void loginWithCredentials() throws SkatException {
        if (!settings.getLogin().equals("") && !settings.getPassword().equals("")) {
            login(settings.getLogin(), settings.getPassword(), settings.encryptPassword);
        } else {
            Logger.info("skat", "не задан логин или пароль");
        }
    }

    /**
     * The password is encrypted first when requested, and any encryption error becomes a
     * SkatException. The packet is
     * $LGN;user;pass;a<clientId>;<tariff>;<seconds>;version;deviceId;capabilities. The tariff
     * field is 0 when tariffName is null, and 12345678 ms is sent as 12345. Locale.US keeps the %d
     * digits ASCII.
     */
    public synchronized void login(String username, String password, boolean encrypt) throws SkatException {

        isConnected();
        Logger.info("skat","skat login send");

        if (encrypt) {
            try {
                PasswordCrypto.Encryptor encryptor = PasswordCrypto.getEncryptor();
                password = encryptor.encrypt(password);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SkatException("Password encryption failed");
            }
        }

        JSONArray capabilitiesArray = new JSONArray();

        for(String cap:capabilities) {
            capabilitiesArray.put(cap);
        }

        if (SkatService.tariffName == null) {
            sendPacket(String.format(Locale.US,
                    "$LGN;%s;%s;a%s;0;%d;%s;%s;%s",
                    username,
                    password,
                    clientId,
                    System.currentTimeMillis() / 1000,
                    clientVersion,
                    settings.getDeviceId(),
                    capabilitiesArray.toString()
            ));
        } else {
            sendPacket(String.format(Locale.US,
                    "$LGN;%s;%s;a%s;%s;%d;%s;%s;%s",
                    username,
                    password,
                    clientId,
                    SkatService.tariffName,
                    System.currentTimeMillis() / 1000,
                    clientVersion,
                    settings.getDeviceId(),
                    capabilitiesArray.toString()
            ));
        }
    }

    public void resetSession() {
        settings.reset();
    }

    public void sendPacket(String packet) {
        // The packet is dropped without notice while disconnected, and a null packet throws only
        // when connected.
        if (!isConnected()) return;
        if (packet == null) {
            throw new NullPointerException("Packet is null.");
        }
        if (packetReader == null) {
            Logger.info("skat", "packetWriter is not ready");
            return;
        }

        packetReader.sendRaw(packet);
    }

    public void sendCommand(String cmd, String[] params) {
        if (!isConnected()) return;
        if (cmd == null) {
            throw new NullPointerException("Packet is null.");
        }
        if (packetReader == null) {
            Logger.info("skat", "packetWriter is not ready");
            return;
        }

        packetReader.sendFormatted(cmd, params);
    }

    /**
     * Unlike sendPacket, this does not check the connected flag. A missing reader fails the
     * callback at once with "SendException".
     */
    public void sendRequest(String cmd, String data, RequestCallback cb) {
        if (packetReader == null) {
            cb.onFailure(null, "SendException");
            return;
        }

        // For example, the first request gets id "0". It is registered before the timeout is
        // posted and before the packet is sent, so an early reply still finds its callback.
        final String id = Long.toString(requestIds.getAndIncrement());
        callbacks.put(id, cb);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (cb) {
                    RequestCallback removed = callbacks.remove(id);
                    timeoutTasks.remove(id);
                    if (removed != null) {
                        cb.onFailure(null,"TimeoutException");
                    }
                }
            }
        };

        timeoutTasks.put(id, runnable);
        // After 5000 ms the task fails the callback with "TimeoutException", unless a response
        // already removed it.
        handler.postDelayed(timeoutTasks.get(id), 5000);
        String[] params = new String[3];
        params[0] = id;
        params[1] = cmd;
        params[2] = data;
        // The request goes out as an empty command with three fields: id, command and data.
        packetReader.sendFormatted("", params);
    }

    protected void closeStreams() {

        // The flags are cleared first, so sendPacket and sendCommand stop at their connected check
        // during teardown. The reader and writer fields stay set here and are nulled by close.
        authorized = false;
        connected = false;
        packetWriter.stop();
        Logger.info("skat", "reader shutdown");
        packetReader.stop();
        Logger.info("skat", "writer shutdown");
        try {
            // There is a short pause after stopping the reader and writer, before the socket and
            // streams are closed. An interrupt only cuts the wait short.
            Thread.sleep(150L);
        } catch (Exception e) {
        }
        Logger.info("skat","wait time is end");
        try {
            socket.close();
        } catch (IOException ignored) {
        }

        if (rawReader != null) {
            try {
                rawReader.close();
            } catch (Throwable ignored) {
            }
            rawReader = null;
        }
        Logger.info("skat", "rawreader close");

        if (rawWriter != null) {
            try {
                rawWriter.close();
            } catch (Throwable ignored) {
            }
            rawWriter = null;
        }
        Logger.info("skat", "rawwriter close");

        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.info("skat", "close socket");


    }

}
