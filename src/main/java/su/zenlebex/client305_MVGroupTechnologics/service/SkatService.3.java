package su.zenlebex.client305_MVGroupTechnologics.service;

import android.app.Service;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.widget.Toast;

import alarm.AlarmHelper;
import cache.LocationCache;
import skat.connection.ErrorListener;
import skat.connection.SkatClient;
import connection.SkatConnection;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import location.LocationProvider;
import messaging.MessageSender;
import notifications.NotificationManager2;
import org.json.JSONObject;
import overlay.OverlayHelper;
import app.common.SoundPlayer;
import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import taximeter.Taximeter;
import app.ui.LocaleHelper;
import app.ui.Logger;
import utils.ServiceCallbacks;
import utils.SpeechQueue;

public class SkatService extends Service implements LocationProvider.Listener, ServiceCallbacks.Listener {
    protected boolean active;
    private Toast toast;
    protected Integer preOrderId;
    private String cachedAddress;
    private Double cachedDouble;
    private JSONObject cachedJson;
    private Thread thread;
    public SkatConnection connection;
    private LocationProvider gpsProvider;
    private SkatServiceBinder.Stub callbackHandler;
    private Location lastLocation2;
    private PowerManager.WakeLock wakeLock;
    private int counterG;
    private Timer timer;
    private int counterH;
    public OverlayHelper dataStore;
    public DatabaseHelper dataStore2;
    public Taximeter taximeter;
    public MessageSender messageSender;
    public TaximeterNotStartedNotificator notStartedNotificator;
    public SoundPlayer soundPlayer;
    public SpeechQueue connectionManager;
    public OfflineOrderHandler offlineOrderHandler;
    public NotificationManager2 notificationManager;
    public SharedPreferences preferences;
    private String cachedAddress2;
    public int connectionState = 1;
    private boolean active3 = false;
    public final BroadcastManager orderListeners = new BroadcastManager();
    public final BroadcastManager balanceListeners = new BroadcastManager();
    public final BroadcastManager orderListeners2 = new BroadcastManager();
    public final BroadcastManager carListeners = new BroadcastManager();
    public final BroadcastManager chatListeners = new BroadcastManager();
    public final BroadcastManager onOrderUpdateListeners = new BroadcastManager();
    public final BroadcastManager statusListeners = new BroadcastManager();
    public final BroadcastManager articleListeners = new BroadcastManager();
    public final BroadcastManager balanceListeners2 = new BroadcastManager();
    public final BroadcastManager articleListeners2 = new BroadcastManager();
    public final BroadcastManager balanceListeners3 = new BroadcastManager();
    public Handler handler = new Handler();
    public boolean serviceStopped = false;
    protected int errorCount = 0;
    private AtomicBoolean busyFlag = new AtomicBoolean(false);
    public AtomicBoolean busy = new AtomicBoolean(false);
    private int reconnectDelaySec = 5;
    public int lastIndex = 0;
    public boolean ready = false;
    public CheckDialog checkDialog = null;
    public boolean soundEnabled = true;
    public boolean orderUpdatePending = false;
    public Integer closingOrderId = null;
    public final Map orderExtras = new LinkedHashMap<>();
    public Integer pendingOrderId = null;
    public Integer finishedOrderId = null;
    /**
     * These keys are exposed through getSyncedKeys().
     */
    private String[] settingKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};
    private final List pendingEvents = new ArrayList<>();
    private Map banReasons = new HashMap<>();
    public boolean initialized = false;
    public List messageQueue = new ArrayList<>();

    private void disableAutoregButtonMode() {
        // Autoregistration is switched off when button mode is "1" and autoregistration is still
        // active; other combinations are left unchanged.
        boolean oldMode = preferences.getString("autoreg_button_mode", "0").equals("1");
        boolean enabled = preferences.getBoolean("autoreg_activated", false);
        if (oldMode && enabled) {
            Logger.info("skat", "Autoreg button mode is activated - disable autoregistry");
            preferences.edit().putBoolean("autoreg_activated", false).apply();
        }
    }

    private void startTimers() {
        final ErrorListener listener = new ErrorListener() {
            @Override
            public void onError(Exception e) {
                Logger.error("SkatService", "Ошибка при подключении: " + e.toString());
                // onError may arrive on the connection's thread, so the state reset, sound and
                // reconnect are posted to the handler that all other state changes use.
                final Runnable onErrorEvent = new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("skat", "Соединение закрыто с ошибкой");
                        finishedOrderId = null;
                        pendingOrderId = null;
                        soundPlayer.play("disconnectSound");
                        setState(0);
                        // Message 12 is sent only on the first error after `ready` is cleared, not
                        // on every failed attempt.
                        if (!ready) {
                            ready = true;
                            messageSender.send("SkatServiceState", 12, null, true);
                        }
                        // This path reuses the current back-off delay but never doubles it; only
                        // onConnectionFailed grows it.
                        Logger.info("skat", "Переподключаемся через " + getReconnectDelay(SkatService.this) + " сек");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    connect();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, getReconnectDelay(SkatService.this) * 1000);
                    }
                };
                handler.post(onErrorEvent);
            }

            @Override
            public void onDisconnected() {
                // The reset is posted unconditionally, even when no reconnect follows below.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishedOrderId = null;
                        pendingOrderId = null;
                        soundPlayer.play("disconnectSound");
                        setState(0);
                    }
                });

                // Reconnect is scheduled only while `busy` is set; otherwise the connection stays
                // down.
                if (!busy.get()) {
                    Logger.info("skat", "No reconnection required");
                    return;
                }

                Logger.info("skat", "Планируем переподключение");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connect();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, getReconnectDelay(SkatService.this) * 1000);
            }

            @Override
            public void onReconnected() {
                Logger.info("skat", "Переподключение выполнено успешно");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        connection.setErrorListener(listener);
    }

    private void registerPreferenceListener() {
        preferences.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
                Logger.info("SkatService", "Изменена настройка " + key);
                if (key.equals("mainServer") ||
                        key.equals("mainPort") ||
                        key.equals("reservServer") ||
                        key.equals("reservPort") ||
                        key.equals("login") ||
                        key.equals("password")) {
                    Logger.warning("SkatService", "Настройки были изменены. Пробуем подключиться");
                    // Server, port or credential changes make the stored session id invalid, so it
                    // is cleared before reconnecting.
                    preferences.edit().putString("sid", "").apply();
                    applyUserData(null);
                    SkatConnection current = connection;
                    // createConnection() leaves `connection` null if the client constructor throws
                    // a NullPointerException.
                    if (current == null) {
                        return;
                    }
                    // reloadConfig() returning false means the new settings are not enough to
                    // connect; the user is told and no attempt is made.
                    if (current.reloadConfig()) {
                        Logger.info("SkatService", "Введены настройки. Пробуем подключиться");
                        try {
                            connect();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.info("SkatService", "Недостаточно данных для подключения");
                        Toast toast = Toast.makeText(getApplicationContext(), "Недостаточно данных для подключения", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                if (key.equals("locale")) {
                    LocaleHelper.apply(SkatService.this);
                }
                if (key.equals("location_address")) {
                    String str = preferences.getString("location_address", null);
                    // A null address is not cached, so the previous cached value stays in place.
                    if (str != null) {
                        LocationCache.put("location", str);
                    }
                }
            }
        });
    }

    private void onConnectionFailed(String message) {
        logStatus("connectionFailed: " + message);

        // This is the flag getConnected() exposes, so the delayed task below sees "not connected"
        // unless something sets it again during the wait.
        busyFlag.set(false);
        setState(1);
        // A wake-up alarm is scheduled only while a reconnect is wanted and is cancelled
        // otherwise, so no alarm remains once reconnection is no longer required.
        if (busy.get()) {
            AlarmHelper.schedule(SkatService.this);
            if (busy.get()) {
                logStatus("connectionFailed(): registering reconnect in " + reconnectDelaySec + "s");
            } else {
                logStatus("connectionFailed(): reconnection is not needed");
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delay may outlive the need to reconnect, so both conditions are checked
                    // again when the task runs, not when it is posted.
                    if (!busy.get()) {
                        return;
                    }
                    if (getConnected(SkatService.this).get()) {
                        logInfoFor(SkatService.this, "Reconnect attempt aborted: we are connected again!");
                        return;
                    }

                    try {
                        connect();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }, reconnectDelaySec * 1000);

            /* back off exponentially, capped at 600 seconds */
            reconnectDelaySec *= 2;
            if (reconnectDelaySec > 600) {
                reconnectDelaySec = 600;
            }
        } else {
            AlarmHelper.cancel(SkatService.this);
        }
    }

    /**
     * If SkatClient throws a NullPointerException, `connection` keeps its previous value, which is
     * null on first creation.
     */
    private void createConnection() {
        try {
            connection = new SkatClient(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void createCallbackHandler() {
        callbackHandler = new CallbackHandler(this);
    }

    private void notifyPreOrdersCount(int count) {
        // The sound plays only when the count grows, e.g. 2 to 3, not on 3 to 3 or 3 to 1.
        if (count > lastIndex) {
            soundPlayer.play("roSound");
        }
        lastIndex = count;

        // Each getBroadcastItems() must be matched by finishBroadcast(); one listener throwing is
        // logged and does not stop the others.
        for (StatusCallback listener : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
            try {
                listener.onErrorCode(lastIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();

        Bundle bundle = new Bundle();
        bundle.putInt("preOrdersCount", lastIndex);
        messageSender.send("SkatServiceState", 6, bundle, true);
    }

    /**
     * Returns true if at least one listener handled the update without throwing; false when there
     * are no listeners.
     */
    private boolean notifyOrderAccepted(Order orderId, int orderState, long timestamp) {
        boolean notified = false;
        for (StatusCallback listener : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
            try {
                listener.onOrderUpdated(orderId, orderState, timestamp);
                notified = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();

        return notified;
    }

    private boolean checkOrderTimeout(Order order, long timestamp) {
        boolean notified = false;

        for (StatusCallback listener : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
            try {
                listener.onOrderCompleted(order, timestamp);
                notified = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();

        // Speech happens only if some listener took the order; the text is queued first and spoken
        // once the sound finishes.
        if (order != null && notified) {
            final String text = order.getSpeechText(this);
            connectionManager.enqueue(text);
            soundPlayer.playWithCallback("sound:order:next", () -> speakText(text));
        }

        return notified;
    }

    private void speakNow(String message) {
        connectionManager.speak(message);
    }

    private void speakText(String message) {
        connectionManager.speak(message);
    }

    // Each line of the regions file holds "id,value".
    private boolean readRegionsFile() {
        // Callers read orderExtras under the same lock, so they never see it half-rebuilt by this
        // method.
        synchronized (orderExtras) {
            // The map is emptied first, so a failed read leaves it empty or holding only the lines
            // read before the failure.
            orderExtras.clear();
            BufferedReader inputReader = null;
            try {
                inputReader = new BufferedReader(new InputStreamReader(
                        openFileInput("regions"), "UTF-8"));
                String line;
                while ((line = inputReader.readLine()) != null) {
                    // Example: the line "12,Centre" maps key 12 to RegionInfo("Centre"). Fields
                    // after the second are ignored; a line without a comma or with a non-numeric
                    // id aborts the read through the generic catch.
                    String[] entry = line.split(",");
                    orderExtras.put(Integer.parseInt(entry[0]), new RegionInfo(entry[1]));
                }
                // True only when every line was parsed and the file closed; a missing file is
                // logged as "no saved regions" and gives false.
                return true;
            } catch (FileNotFoundException e) {
                Logger.warning("skat", "Нет сохраненных районов");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warning("skat", "Ошибка при загрузке районов");
            } finally {
                if (inputReader != null) {
                    try {
                        inputReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.warning("skat", "Ошбика при закрытии файла районов");
                        // A return in finally overrides the try's return, so a close failure
                        // yields false even after a full read.
                        return false;
                    }
                }
            }
            return false;
        }
    }

	private void showDataSynced() {
        // One toast is created lazily and reused, so repeated calls show the same toast instead of
        // stacking new ones.
        if (toast == null) {
            toast = Toast.makeText(getBaseContext(), R.string.data_synced, Toast.LENGTH_SHORT);
        }
		toast.show();
	}

    private void notifyLocationStatus() {
        // Location status goes to both listener sets, each with its own begin/finish broadcast
        // pair.
        for (StatusCallback listener : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
            try {
                listener.onLocationStatus(isLocationEnabled(), counterH, counterG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();
        for (StatusListener listener : (ArrayList<StatusListener>) balanceListeners.getBroadcastItems()) {
            try {
                listener.onLocationStatus(isLocationEnabled(), counterH, counterG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        balanceListeners.finishBroadcast();
    }

    static Map getPendingByKey(SkatService service) {
        return service.banReasons;
    }

    static String[] getSyncedKeys(SkatService service) {
        return service.settingKeys;
    }

    static String getConnectionError(SkatService service) {
        return service.cachedAddress2;
    }

    static Location getLastLocation(SkatService service) {
        return service.lastLocation2;
    }

    static SkatServiceBinder.Stub getCallbackHandler(SkatService service) {
        return service.callbackHandler;
    }

    /**
     * Returns the internal connected flag itself, so callers see and change the live value.
     */
    static AtomicBoolean getConnected(SkatService service) {
        return service.busyFlag;
    }

    static int getReconnectDelay(SkatService service) {
        return service.reconnectDelaySec;
    }

    static List getPendingEvents(SkatService service) {
        return service.pendingEvents;
    }

    static Timer getReconnectTimer(SkatService service) {
        return service.timer;
    }

    static void setConnectionError(SkatService service, String value) {
        service.cachedAddress2 = value;
    }

    static void setWorkerThread(SkatService service, Thread instance) {
        service.thread = instance;
    }

    static void setReconnectTimer(SkatService service, Timer value) {
        service.timer = value;
    }

    static void setPendingResponse(SkatService service, JSONObject json) {
        service.cachedJson = json;
    }

    static void setLastMessage(SkatService service, String value) {
        service.cachedAddress = value;
    }

    static void setLastCost(SkatService service, Double cost) {
        service.cachedDouble = cost;
    }

    static void refreshAutoregMode(SkatService service) {
        service.disableAutoregButtonMode();
    }

    static void handleConnectionFailed(SkatService service, String message) {
        service.onConnectionFailed(message);
    }

    static boolean loadRegions(SkatService service) {
        return service.readRegionsFile();
    }

    static void logInfoFor(SkatService capture, String message) {
        capture.logInfo(message);
    }

    private void logInfo(String message) {
        Logger.info("skat", message);
    }

    private void logStatus(String message) {
        Logger.info("skat", message);
    }
}
