package skat.connection;

import android.content.SharedPreferences;

/**
 * The connection's settings, read from the app's preferences: the main server (mainServer,
 * mainPort) and the backup one (reservServer, reservPort), login and password, the secure port
 * (useSsl, sslPort, stored when the server asks for encryption) and the device id (uuid).
 * After MAX_RETRIES failed connects to one server the other one is tried, when a backup server
 * is set; resetRetries (the server gave a session) keeps the server that answered.
 */
public class ClientSettings {
    private static final int MAX_RETRIES = 3;
    private static final int TIMEOUT = 10000;

    public String login;
    public String password;
    /** Sends the password encrypted by PasswordCrypto; no preference turns it on. */
    public boolean encryptPassword = false;
    public boolean secondServer = false;
    public boolean useSsl;
    private String mainServer;
    private Integer mainPort;
    private String reservServer;
    private Integer reservPort;
    private Integer sslPort;
    private String deviceId;
    private int retries = 0;

    public ClientSettings(SharedPreferences prefs) {
        load(prefs);
    }

    /**
     * Reads the settings again; the next connect starts with the main server.
     */
    public void load(SharedPreferences prefs) {
        mainServer = prefs.getString("mainServer", "");
        mainPort = parsePort(prefs.getString("mainPort", ""));
        reservServer = prefs.getString("reservServer", "");
        reservPort = parsePort(prefs.getString("reservPort", ""));
        login = prefs.getString("login", "");
        password = prefs.getString("password", "");
        useSsl = prefs.getBoolean("useSsl", false);
        sslPort = prefs.getInt("sslPort", 0);
        deviceId = prefs.getString("uuid", "0");
        reset();
    }

    private static Integer parsePort(String value) {
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return true when a server and its port are set
     */
    public boolean isValid() {
        return !getServerName().isEmpty() && getPort() > 0;
    }

    public String getServerName() {
        return secondServer ? reservServer : mainServer;
    }

    public Integer getPort() {
        if (useSsl) {
            return sslPort;
        }
        return secondServer ? reservPort : mainPort;
    }

    /**
     * @return the connect timeout in milliseconds
     */
    public int getTimeout() {
        return TIMEOUT;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Counts a failed connect; after MAX_RETRIES the other server is tried, when a backup server
     * is set.
     */
    public void connectFailed() {
        retries++;
        if (retries >= MAX_RETRIES && !reservServer.isEmpty()) {
            secondServer = !secondServer;
            retries = 0;
        }
    }

    public void resetRetries() {
        retries = 0;
    }

    /**
     * Starts over: the next connect goes to the main server.
     */
    public void reset() {
        secondServer = false;
        retries = 0;
    }
}
