/*
 * Adapts the client interface onto one SkatConnection and one ClientSettings, both built in the
 * constructor from the service's preferences. Most methods pass straight through to the
 * connection. The settings object holds the login, password, server choice and retry state, and
 * the connection reads from the same instance. connectIfNeeded drives tryConnect, which drops any
 * live socket, reconnects, and sends a login only when the server has not yet granted a session
 * and both credentials are non-empty.
 */
package skat.connection;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.RequestCallback;
import app.ui.Logger;

import su.zenlebex.client305_MVGroupTechnologics.model.Server;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatCommandListener;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;
import su.zenlebex.client305_MVGroupTechnologics.service.connection.SkatException;

public class SkatClientImpl implements SkatClient {

    /**
     * Created once per client and never replaced, so all commands, requests and listeners go to
     * this single connection object.
     */
    public final SkatConnection connection;
    public final ClientSettings settings;
    private SharedPreferences prefs;
    /**
     * Создание нового клиента
     * @param skatService  для работы
     */
    public SkatClientImpl(SkatService skatService) {
        // The order matters: settings load from prefs, and the connection receives this same
        // settings instance, so later setCredentials or reloadConfig changes are seen by the
        // connection at its next login.
        this.prefs = skatService.getPreferences();
        this.settings = new ClientSettings(this.prefs);
        this.connection = new SkatConnection(this.settings, skatService.getLastTariff(), skatService.getAppVersion());
    }

    /**
     * Any exception is only logged here, so callers such as connectIfNeeded cannot tell whether
     * the connect or the login failed.
     */
    private void tryConnect() {
        try {
            if (connection.isConnected()) {
                Logger.info("skat", "Текущее подключение активно, отключаемся");
                connection.close();
            }
            Logger.info("SKAT", "Попытка подключения");
            connection.connect();
            Logger.info("skat", "is auth: " + connection.isAuthorized());
            if (!connection.isConnected()) {
                Logger.info("skat", "еще не подключены");
            }
            // authorized becomes true only when the connection receives an SID response, so this
            // sends a login after every fresh connect until the server issues a session.
            if (!connection.isAuthorized()) {
                if (!settings.getLogin().equals("") && !settings.getPassword().equals("")) {
                    connection.login(settings.login, settings.password, settings.encryptPassword);
                }
            }
        } catch (Exception e) {
            // не удалось подключиться
            Logger.info("skat", "tryToConnect(): " + e.getMessage());
        }
    }

    @Override
    public void sendCommand(String command, String[] params) {
        connection.sendCommand(command, params);

    }

    @Override
    public Server getServer() {
        Server server = new Server();

        // The server type is "second" when secondServer is set and "main" otherwise, and name and
        // port are copied from the current settings.
        if (!settings.secondServer) {
            server.setType("main");
        } else {
            server.setType("second");
        }
        server.setName(settings.getServerName());
        server.setPort(settings.getPort());
        return server;
    }

    @Override
    public List getCredentials() {
        // A new list is built on each call, with the login at index 0 and the password at index 1.
        List<String> list = new ArrayList<>();
        list.add(settings.getLogin());
        list.add(settings.getPassword());
        return list;
    }

    @Override
    public void disconnect() {
        // The close is skipped when the connection reports itself disconnected, so repeated calls
        // do nothing.
        if (connection.isConnected()) {
            Logger.info("skat", "Disconnect from skat server");
                connection.close();
        }
    }

    @Override
    public void startConnecting() {
        connection.startConnecting();
    }

    @Override
    public void sendPacket(String packet) {
        connection.sendPacket(packet);
    }

    @Override
    public void setCredentials(String login, String password) {
        settings.setLogin(login);
        settings.setPassword(password);
    }

    @Override
    public void resetConnection() {
        // resetSession only resets the shared settings, and the reader is reset separately when
        // one exists.
        connection.resetSession();
        if (connection.packetReader != null)
            connection.packetReader.reset();
    }

    @Override
    public boolean reloadConfig() {
        Logger.info("skat", "Перезагружаем конфигурацию");
        // The returned value reflects whether the reloaded settings are valid, not whether loading
        // succeeded.
        settings.load(prefs);
        return settings.isValid();
    }

    @Override
    public boolean connectIfNeeded() {
        tryConnect();
        return true;
    }

    @Override
    public void sendJson(String cmd, JSONObject json, RequestCallback cb) {
        // JSONObject.quote wraps the text in double quotes and escapes it, so abc is sent as "abc"
        // with the quotes included.
        connection.sendRequest(cmd,json.toString(),cb);
    }

    @Override
    public void sendQuoted(String cmd, String json, RequestCallback cb) {
        connection.sendRequest(cmd,JSONObject.quote(json),cb);
    }

    @Override
    public void setErrorListener(ErrorListener errorListener) {
        // A non-null listener is added to the connection's list, while setErrorListener receives
        // the value as given, null included.
        if (errorListener != null)
            this.connection.addErrorListener(errorListener);
        this.connection.setErrorListener(errorListener);

    }

    @Override
    public void login() {
        try {
            // A SkatException is only printed, so the caller is not told that the login was not
            // sent.
            this.connection.loginWithCredentials();
        } catch (SkatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSecondServer() {
        return this.settings.secondServer;
    }

    @Override
    public void setConnectionListener(SkatCommandListener commandListener) {
        if (commandListener != null)
            this.connection.addConnectionListener(commandListener);
        this.connection.setConnectionListener(commandListener);
    }

    @Override
    public void sendNumber(String command, Number data, RequestCallback cb) {
        try {
            // numberToString turns 5 into "5". It throws JSONException for a null or non-finite
            // number, such as NaN, which is reported to the callback as "SendException".
            connection.sendRequest(command,JSONObject.numberToString(data),cb);
        } catch (JSONException e) {
            cb.onFailure(null,"SendException");
        }
    }

    @Override
    public void resetRetries() {
        // Per the interface contract, this is called once the server has issued a session.
        settings.resetRetries();
    }
}
