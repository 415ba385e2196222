/*
 * Keeps the server session alive and turns incoming packets into local order, queue, region, chat,
 * ban and account state. onCreate builds the helpers and restores a saved active order. onStart
 * installs the command and error listeners on connection and connects on a separate thread. Each
 * SkatCommand then passes through handleCommand before being forwarded to the remote callbacks,
 * and results fan out through the BroadcastManager lists, the SkatServiceState broadcaster and
 * notifications. GpsTrackTask reports position on a Timer, reconnects are posted to handler with a
 * back-off that doubles up to 600 seconds, and orderState, regions, regionPolygons and
 * pendingOrders double as locks.
 */
package su.zenlebex.client305_MVGroupTechnologics.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherOutputStream;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import alarm.AlarmHelper;
import alerts.NotificationFactory;
import alerts.PendingOrderAlarm;
import alerts.ServiceNotification;
import app.common.SoundPlayer;
import app.ui.RequestCallback;
import app.ui.SpeechPrompter;
import app.ui.DateUtils;
import app.ui.LocaleHelper;
import app.ui.Logger;
import app.ui.PasswordCrypto;
import app.ui.StringUtils;
import cache.LocationCache;
import data.ArticleData;
import data.ChatMessageData;
import entities.OrderRecord;
import entity.GlobalExtraData;
import helpers.ForegroundController;
import helpers.WidgetUpdater;
import location.LocationProviders;
import location.LocationTracker;
import messaging.MessageSender;
import notifications.ChatNotifier;
import notifications.InAppNotificationList;
import notifications.OrderNotifications;
import overlay.OverlayHelper;
import settings.SettingsStore;
import skat.connection.ErrorListener;
import skat.connection.SkatClient;
import skat.connection.SkatClientImpl;
import storage.DatabaseHelper;
import support.ServiceWatcher;
import taximeter.Taximeter;
import topics.TopicManager;
import util.ContextHolder;
import util.ForegroundMonitor;
import validation.OrderValidator;
import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.MainActivity;
import su.zenlebex.client305_MVGroupTechnologics.model.Article;
import su.zenlebex.client305_MVGroupTechnologics.model.BonusAccount;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMember;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMessage;
import su.zenlebex.client305_MVGroupTechnologics.model.Client;
import su.zenlebex.client305_MVGroupTechnologics.model.FreeOrder;
import su.zenlebex.client305_MVGroupTechnologics.model.GlobalExtra;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.OrderExtra;
import su.zenlebex.client305_MVGroupTechnologics.model.PendingOrder;
import su.zenlebex.client305_MVGroupTechnologics.model.Place;
import su.zenlebex.client305_MVGroupTechnologics.model.PriorityLevel;
import su.zenlebex.client305_MVGroupTechnologics.model.Profile;
import su.zenlebex.client305_MVGroupTechnologics.model.Rate;
import su.zenlebex.client305_MVGroupTechnologics.model.RegionPolygon;
import su.zenlebex.client305_MVGroupTechnologics.model.SkatCommand;
import su.zenlebex.client305_MVGroupTechnologics.model.TaximeterData;
import su.zenlebex.client305_MVGroupTechnologics.model.User;
import su.zenlebex.client305_MVGroupTechnologics.push.FCMessagingService;
import su.zenlebex.client305_MVGroupTechnologics.rentanex.RentanexResult;
import su.zenlebex.client305_MVGroupTechnologics.service.OrderState;

/**
 * Основной сервис приложения.
 * Background service that keeps the server connection, turns commands into order, region, chat and
 * account state, and broadcasts that state to registered callbacks.
 */
public class SkatService extends Service implements LocationTracker.Listener, ForegroundMonitor.Listener {
    /**
     * Static, so the value outlives this service object within the process. onCreate fills it from
     * taximeter.tariffName when the saved tariffs load, and each RTS command overwrites it with
     * its first argument before the rates file is written. getLastTariff returns it, and it stays
     * null while neither source has supplied a value.
     */
    public static String tariffName;
    /**
     * Created in onCreate around the saved active order. Its monitor guards many changes to the
     * active order made in handleCommand, setActiveOrder, changeRate and removeOrder, while
     * readers such as hasActiveOrder and getRunningOrder look at orderState.order without taking
     * it.
     */
    public OrderState orderState;
    private Toast toast;
    /**
     * Receives the orders pushed by ORDONRUNJSON, after each one has been saved to the database.
     */
    public OrderDispatcher orderDispatcher;
    // Идентификатор устройства
    public String deviceUuid;
    protected boolean tracking;
    /** Признак, что районы тарифов загрузить не удалось */
    protected boolean rateRegionsMissing;
    /**
     * Last status the service acted on for the active order. ORDST stores the order's previous
     * status here before comparing, ORDSTATUS compares the server's status with it,
     * applyOrderStatus overwrites it and uses the old value to detect a move into status 4, and
     * checkWaitMode does nothing while it is null.
     */
    protected Integer orderStatus;
    /**
     * The three session offer fields are filled by REQUEST_SESSION_INIT, read by
     * notifySessionOffer and set to null by clearSessionOffer; while the text is null no offer is
     * announced at all.
     */
    private String sessionOfferText;
    private Double sessionOfferSum;
    private JSONObject sessionOfferTerms;
    /**
     * Built once in onCreate. onLocationChanged executes it only while its status is PENDING, and
     * an AsyncTask instance cannot run a second time, so the address lookup happens at most once
     * per service object.
     */
    private LocationAddressTask addressTask;
    public SkatChatHandler chatHandler;
    /**
     * Non-null while a connect attempt thread is running. connect returns early while it is set,
     * and the thread clears it in its finally block so that the next attempt can start; disconnect
     * interrupts it and clears it as well.
     */
    private Thread connectionThread;
    /**
     * Null until createConnection succeeds and again after disconnect. sendMessage and sendCommand
     * check for null and silently drop the packet, while sendRequest, sendJsonRequest and
     * setProfile dereference it directly.
     */
    public SkatClient connection;
    /**
     * Started in onStart with a 1000 ms interval. onLocationError with cause 1 stops it and
     * replaces it with a new provider started at gpsInterval milliseconds.
     */
    private LocationTracker gpsProvider;
    /**
     * The binder returned by onBind. The service also calls it itself to reload the profile at
     * SID, to start a trip on a move into status 4 and to decline a dismissed order.
     */
    private SkatServiceBinder.Stub callbackHandler;
    /**
     * Last fix that was neither mocked nor from the network provider. GpsTrackTask, sendTrack,
     * autoregistration, the reject and confirmation messages and the free-order distances all read
     * it.
     */
    public Location lastLocation;
    /**
     * Fix from the network provider, kept apart from lastLocation. GpsTrackTask reports it only
     * when no active fix exists, and getSortedProfiles uses it as its second choice.
     */
    private Location networkLocation;
    /**
     * Set to null at the start of each SERVERINFO, then to the parsed semantic version when the
     * payload carries a readable one.
     */
    public Version serverVersion;
    /**
     * Partial wake lock acquired in onCreate so the CPU keeps running while the screen is off;
     * onDestroy releases it if it is still held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Satellite counts stored by onCountersChanged and reported by notifyLocationStatus together
     * with isActive.
     */
    private int satellitesInView;
    /**
     * Runs GpsTrackTask every gps interval. SETTINGS cancels it and installs a new Timer, because
     * a cancelled java.util.Timer accepts no further tasks.
     */
    private Timer gpsTimer;
    private int satellitesUsed;
    public OverlayHelper overlayHelper;
    public InAppNotificationList inAppNotifications;
    public Taximeter taximeter;
    public MessageSender broadcaster;
    public TaximeterNotStartedNotificator taximeterNotStartedNotificator;
    public SoundPlayer soundPlayer;
    public SettingsStore settings;
    public SpeechPrompter speechPrompter;
    public OfflineOrderHandler offlineOrderHandler;
    public boolean backgroundMode;
    public DatabaseHelper database;
    private Geocoder geocoder;
    /**
     * Taken from App.getPreferences at the very start of onCreate; the preference listener, the
     * command handlers and the helpers all read and write this same instance.
     */
    public SharedPreferences preferences;
    /** Held here: SharedPreferences keeps its listeners only weakly. */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Raw JSON of the last EXTRAS command; loadGlobalExtras parses it into the globalExtras table
     * right after it is stored.
     */
    private String extrasJson;
    /**
     * Values set in this class: 0 after a connection error or disconnect, 1 while connecting or
     * after a failed attempt, 2 once SID arrives from the main server and 3 when it arrives from
     * the second server. onStartCommand queues intents while it is below 2.
     */
    public int connectionState = 1;
    /**
     * Whether a usable GPS or fused fix is flowing. onLocationChanged sets it, onLocationError
     * clears it, and every change is reported through notifyLocationStatus.
     */
    private boolean locationActive = false;
    /**
     * Each manager is opened with getBroadcastItems and must be closed with finishBroadcast. Every
     * loop therefore catches per callback so that the close is always reached.
     */
    public final BroadcastManager orderListeners = new BroadcastManager();
    /**
     * Carries location callbacks: onLocationChanged sends each active position through it and
     * notifyLocationStatus sends GPS state and satellite counts.
     */
    public final BroadcastManager balanceListeners = new BroadcastManager();
    /**
     * Region listeners receive region counts, queue position, unregistration, new-order hints and,
     * through onCreate's ResultReceiver, the binder's regions list.
     */
    public final BroadcastManager regionCallbacks = new BroadcastManager();
    public final BroadcastManager carCallbacks = new BroadcastManager();
    /**
     * Besides free-order lists, reloadOrders and notifyOrderListeners send the stored order lists
     * through this manager, so its items are cast to more than one callback type.
     */
    public final BroadcastManager freeOrderCallbacks = new BroadcastManager();
    /**
     * Carries the id swap from DORD and, from notifyOrderUpdated, every updated order.
     */
    public final BroadcastManager orderIdCallbacks = new BroadcastManager();
    /**
     * Used by notifyRateListeners to report rate changes.
     */
    public final BroadcastManager statusListeners = new BroadcastManager();
    public final BroadcastManager articleListeners = new BroadcastManager();
    public final BroadcastManager promisedPaymentCallbacks = new BroadcastManager();
    public final BroadcastManager chatListeners = new BroadcastManager();
    public final BroadcastManager checkCallbacks = new BroadcastManager();
    public final BroadcastManager taximeterListeners = new BroadcastManager();
    public final BroadcastManager messageListeners = new BroadcastManager();
    public final BroadcastManager profileListeners = new BroadcastManager();
    public final BroadcastManager locationListeners = new BroadcastManager();
    public final BroadcastManager banListeners = new BroadcastManager();
    public final BroadcastManager serviceListeners = new BroadcastManager();
    public final BroadcastManager updateListeners = new BroadcastManager();
    /**
     * Created while the service object is constructed, so it is bound to the thread that creates
     * the service, the main thread for an Android Service. Toasts, reconnect timers and
     * connection-failure handling are posted to it.
     */
    public Handler handler = new Handler();
    /**
     * When true, SID also asks for the regions list with $GETRGNS.
     */
    public boolean regionsEnabled = false;
    protected boolean autoReconnect = true;
    /** Признак, что тарифы загрузить не удалось */
    protected boolean ratesMissing = false;
    /**
     * Replaced in place by each SMSTMPLTS command, which SID requests with $GETSMSTMPLTS.
     */
    public List<String> smsTemplates = new ArrayList<>();
    /**
     * Order id to PendingOrder for offers that await the driver's answer; the map is its own lock.
     * It is a HashMap, so pollPendingOrder walks it in hash order rather than in the order the
     * offers arrived.
     */
    private final Map pendingOrders = new HashMap<>();
    /**
     * Becomes true at the first SID and is not reset in this class.
     */
    public boolean sessionActive = false;
    /**
     * Restored from orderState.errorCount when onCreate finds a saved active order.
     */
    protected int errorCount = 0;
    /**
     * Cleared by onConnectionFailed. The delayed reconnect runnable reads it and skips connecting
     * when it is true again.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Set by connect and cleared by disconnect. Reconnects after a failure or a disconnect, and
     * the reconnect after KICK, happen only while it is true.
     */
    public AtomicBoolean connectionRequired = new AtomicBoolean(false);
    /**
     * Delay before the next reconnect, in seconds. onConnectionFailed doubles it after each
     * scheduled attempt, giving 5, 10, 20, 40, 80, 160, 320 and then 600 instead of 640, and
     * onSessionRestored sets it back to 5 at SID.
     */
    private int reconnectDelaySec = 5;
    /**
     * Last pre-order count passed to notifyPreOrdersCount; a larger new count plays roSound before
     * the count is stored.
     */
    public int lastIndex = 0;
    public String lastMessage = "";
    // Callback и подключение к сервису
    /**
     * Receives every command that reaches the end of handleCommand.
     * RemoteCallbackList drops a registered callback once its hosting process dies, so registered
     * entries need no manual cleanup on that path.
     */
    public RemoteCallbackList callbacks = new RemoteCallbackList<>();
    /**
     * Generates the request ids that sendCommand puts first in the packet when withId is true.
     */
    private RequestIdGenerator requestIds = new RequestIdGenerator();
    public boolean confirmed = false;
    public int adsCount = 0;
    /**
     * False until the first BLNC or the first connection error; each of those sets it and
     * broadcasts state 12 once.
     */
    public boolean ready = false;
    /**
     * Integer from the last PREPAIDTIME command, passed unchanged to the onPrepaidTime listeners.
     */
    public int prepaidTime = 0;
    /**
     * When set, ORDERCHECK tells it whether the check was registered.
     */
    public CheckDialog checkDialog = null;
    private BonusAccount bonusAccount = null;
    // Версия приложения
    private String appVersion = "0";
    /**
     * Feature strings from the last SERVERINFO. isBanned is a plain membership test on this list,
     * and GpsTrackTask sends tracks without a running taximeter when it holds "tracks.by_type".
     */
    public List<String> serverFeatures = new ArrayList<>();
    public boolean soundEnabled = true;
    /**
     * Set to true when UPDRESORD changes the active order.
     */
    public boolean orderUpdatePending = false;
    /**
     * Id of an order being closed. CMPLTOK treats a matching id as preliminary, and removeOrder
     * clears the field when called with resetClosing for that same id.
     */
    public Integer closingOrderId = null;
    public long lastPingTime = 0L;
    /**
     * Region id to RegionInfo, filled from the regions file. A LinkedHashMap keeps file order for
     * iteration, and the map is its own lock, held while readRegionsFile rebuilds it and while
     * handlers look up a single region.
     */
    public final Map<Integer, RegionInfo> regions = new LinkedHashMap<>();
    /**
     * Queue position and size from POS. UNREG, DORD, connection errors, disconnects and
     * setActiveOrder set both to null, and checkAutoRegistration skips a polygon whose id equals
     * queuePosition.
     */
    public Integer queuePosition = null;
    public Integer queueSize = null;
    /**
     * Free waiting minutes. onCreate reads it from free_timeout, and it is refreshed from the
     * taximeter whenever a rate is applied or order details arrive; ORDST multiplies it by 60 for
     * the wait restart at status 11.
     */
    public int waitMinutes = 10;
    /**
     * Minutes from the last CFRM that carried a second argument. CFRM sets it as wait time in
     * seconds, and ORDSTATUS echoes it in the repeated $CFRM.
     */
    public Integer confirmedTimeMinutes = 1;
    /**
     * SETTINGS stores these keys as booleans, true when the value is "1"; every other key it
     * receives is stored as a string.
     */
    private String[] settingKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};
    /**
     * Mirrors the new_resord_protocol setting and is true only when that value equals "1";
     * onCreate and SETTINGS refresh it.
     */
    public boolean newResordProtocol = false;
    /**
     * Polygons from the POLYGONS command, read by checkAutoRegistration; the list is its own lock.
     */
    private final List regionPolygons = new ArrayList<>();
    /**
     * Time of the last autoregistration scan. Together with autoregCheckIntervalSec it limits
     * scans to one per 60 seconds unless a caller forces one.
     */
    private Date lastAutoregCheck = null;
    private int autoregCheckIntervalSec = 60;
    /**
     * Milliseconds. onCreate derives it from the gps_interval setting in seconds, and
     * onLocationError restarts the provider with it; SETTINGS reschedules GpsTrackTask from the
     * preference without touching this field.
     */
    private Integer gpsInterval = 30000;
    /**
     * Cached user. getCurrentUser fills it lazily from the "user" preference, and applyUserData
     * replaces or clears it.
     */
    public User currentUser = null;
    /**
     * Ban key to reason text. updateBans rebuilds it, the youban paths without readable reasons
     * clear it, and getBanList maps the known keys to messages.
     */
    private Map banReasons = new HashMap<>();
    public boolean banned = false;
    /**
     * Intents that onStartCommand received before the session reached state 2; SID handles them in
     * order and then clears the list.
     */
    public List<Intent> pendingIntents = new ArrayList<>();
    /**
     * -1 when PROFILESTATUS carries no "active" value; setProfile sets it only after the server
     * accepts the change.
     */
    public int activeProfileId = 0;
    public List<Profile> profiles = new ArrayList<>();
    /**
     * Same profiles keyed by id, for lookups by activeProfileId.
     */
    public SparseArray<Profile> profilesById = new SparseArray<>();
    /**
     * Makes proposeProfile ask at most once per service object, once a listener has heard the
     * proposal or none was needed.
     */
    private boolean profileProposed = false;
    /**
     * Guards onStart so the listeners and GPS are set up only for the first start request.
     */
    boolean started = false;

    /**
     * Static bridge used by the Runnable that the RTS handler posts; like the other static helpers
     * further down, it only forwards to a private member.
     */
    static void showDataSynced(SkatService service) {
        service.showDataSynced();
    }

    /**
     * Called from the connection thread. Posting moves onConnectionFailed onto handler's thread,
     * where the reconnect timer and the state change are handled.
     */
    private void postMessage(final String message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    handleConnectionFailed(SkatService.this, message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Installs the single command listener on connection, replacing any listener set before. It
     * must run after connection is assigned. Each SkatCommand is tested against every name in turn
     * rather than through else-if, so only the block whose name matches does work. The command is
     * then forwarded to callbacks. Any return inside a block ends handleCommand early, so
     * that command is never forwarded.
     */
    private void registerCommandListener() {
        // Anonymous listener. handleCommand does the work and onCommand wraps it, so any exception
        // is logged instead of being thrown back into the connection.
        SkatCommandListener listener = new SkatCommandListener() {

            private void handleCommand(SkatCommand command) throws Exception {
                if (command.is("SERVERINFO")) {
                    // Version and features are cleared before parsing, so a payload that fails
                    // leaves both empty rather than stale. Only JSONException is caught below; any
                    // other exception while reading ends handleCommand, onCommand logs it, and
                    // SERVERINFO is then not forwarded.
                    serverVersion = null;

                    serverFeatures.clear();

                    try {
                        JSONObject serverInfo = new JSONObject((String) command.getArgs().get(0));

                        String serverVersionSemver = serverInfo.getString("version");

                        serverVersion = Version.valueOf(serverVersionSemver);

                        FirebaseCrashlytics.getInstance().setCustomKey("server_version", serverVersionSemver);

                        // Without "features" the version stays set while the feature list is
                        // empty, so isBanned checks such as cmd.dordsjson fail.
                        JSONArray features = serverInfo.getJSONArray("features");
                        FirebaseCrashlytics.getInstance().setCustomKey("server_features", features.toString());

                        for (int idx = 0; idx < features.length(); idx++) {
                            serverFeatures.add(features.getString(idx));
                        }
                    } catch (JSONException e) {
                        Logger.error("skat",
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
                    }
                }

                // Profile status rebuilds profiles and profilesById, then broadcasts state 3 with
                // the active profile's JSON, its name and whether switching is possible, and asks
                // for region data again with $RGNS.
                if (command.is("PROFILESTATUS") || command.is("GETPROFILESTATUS")) {

                    String statusInfo = (String) command.getArgs().get(0);

                    try {
                        JSONObject statusObj = new JSONObject(statusInfo);
                        // -1 when "active" is missing; profileName is then null even when a
                        // profile with id -1 exists.
                        activeProfileId = statusObj.optInt("active", -1);

                        JSONArray available = statusObj.getJSONArray("available");

                        List<Profile> newProfiles = new ArrayList<>();

                        // profilesById is refilled in place, while profiles gets a new list that
                        // is assigned only after every entry has parsed.
                        profilesById.clear();
                        for (int idx = 0; idx < available.length(); idx++) {
                            Profile p = new Profile(available.getJSONObject(idx));
                            newProfiles.add(p);
                            profilesById.put(p.getId(), p);
                        }

                        profiles = newProfiles;

                        Profile p = profilesById.get(activeProfileId);

                        String profileName = activeProfileId != -1 && p != null ? p.getName() : null;

                        // More than one profile allows a change, e.g. two available profiles give
                        // true and one gives false.
                        boolean changeEnabled = profiles.size() > 1;

                        // Оповещаем внешние приложения о смене активного профиля
                        Bundle profileBundle = new Bundle();
                        profileBundle.putString("profile", p != null ? p.toJson().toString() : null);
                        profileBundle.putString("profileName", profileName);
                        profileBundle.putBoolean("profileChangeEnabled", changeEnabled);

                        broadcaster.send("SkatServiceState", 3, profileBundle, true);
                        sendMessage("$RGNS");

                    } catch (JSONException e) {
                        Logger.error("skat", "Unable to retrieve profile data");
                    }
                }

                if (command.is("SID")) {

                    connection.resetRetries();

                    // State 3 marks a session on the second server and 2 one on the main server;
                    // both are at least 2, so onStartCommand handles new intents directly from
                    // here on.
                    setState(connection.isSecondServer() ? 3 : 2);

                    // Сохраняем идентификатор сессии в настройках
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("sid", (String) command.getArgs().get(0));

                    editor.apply();

                    // A self-created order the server has not registered is sent again as $DORD
                    // with the taximeter's rate id, e.g. rate 7 gives
                    // $DORD;{"attributes":{"tariff":{"id":7}}}. The DORD reply then replaces its
                    // local id.
                    synchronized (orderState) {
                        if (hasActiveOrder()) {
                            Order currentOrder = orderState.order;

                            if (currentOrder.isSelfCreated()
                                    && !currentOrder.isRegistered()) {
                                sendMessage("$DORD;" + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}",
                                        Integer.valueOf(taximeter.getRateId())));
                            }
                        }
                    }

                    sessionActive = true;

                    // Оповещаем внешние приложения о начале сессии
                    Bundle bundle = new Bundle();
                    bundle.putString("sessionId", (String) command.getArgs().get(0));
                    broadcaster.send("SkatServiceState", 8, bundle, true);

                    SkatService.getCallbackHandler(SkatService.this).reloadProfile();

                    Logger.debug("skat",
                            "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0448\u0430\u0431\u043b\u043e\u043d\u043e\u0432 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439");
                    sendMessage("$GETSMSTMPLTS");

                    // Sent through sendCommand without an id, so the packet's first field is the
                    // empty string.
                    sendCommand("GETPROFILESTATUS", "", false);

                    if (regionsEnabled) {
                        Logger.debug("skat",
                                "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                        sendMessage("$GETRGNS");
                    }

                    if (ratesMissing) {
                        Logger.debug("skat",
                                "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0442\u0430\u0440\u0438\u0444\u044b");
                        sendMessage("$GETRTS");
                    }

                    // Order time choices are fetched only while none are stored; the ORDERTIMES
                    // reply saves them under orderTimeChoose.
                    String orderTimeChoose = preferences.getString("orderTimeChoose", "");

                    if (StringUtils.isEmpty(orderTimeChoose)) {
                        sendMessage("$GETORDERTIMES");
                    }

                    if (rateRegionsMissing) {
                        sendMessage("$GETRATEREGIONS");
                    }

                    // Запрашиваем настройки
                    if (preferences.getString("ping_timeout", "").equals("")) {
                        // An empty ping_timeout is taken to mean settings never arrived, so they
                        // are requested; SETTINGS stores every key it receives.
                        sendMessage("$GETSETTINGS");
                    }

                    // These requests go out at every SID, whatever is already stored.
                    sendMessage("$RGNS");
                    sendMessage("$BLNC");
                    sendMessage("$GETADS");
                    sendMessage("$BONUSACCOUNT");
                    sendMessage("$GETBUSYSTATE");
                    sendMessage("$GETPREPAIDDATE");
                    sendMessage("$GETEXTRAS");

                    // Запрашиваем полигоны районов
                    connection.sendPacket("$GETPOLYGONS");

                    offlineOrderHandler.onSessionStarted();

                    // After a reconnect the active order's status is asked for and the ORDSTATUS
                    // reply reconciles it. While the taximeter counts a metered, non-fixed rate,
                    // that rate id is sent again, e.g. order 120 on rate 7 gives $CHRATE;120;7.
                    Integer regId = orderState.getActiveOrderId();

                    if (regId != null) {
                        sendMessage("$GETORDSTATUS;" + regId);

                        if (taximeter.isRunning() && taximeter.getRate() != null
                                && !taximeter.getRate().isFixed() && taximeter.getRate().isMetered()) {
                            sendMessage(String.format(Locale.ENGLISH, "$CHRATE;%s;%s",
                                    regId,
                                    Integer.valueOf(taximeter.getRateId())));
                        }
                    }

                    // Chat history is requested again for each ready order stored locally.
                    for (OrderRecord item : (List<OrderRecord>) database.orders.getReadyOrders()) {
                        sendMessage(String.format("$CHATHISTORY;%s;%s", item.id, "order"));
                    }

                    // Отправляем незарегистрированные самостоятельные заказы на сервер
                    List unregistered = database.orders.getUnregistered();
                    Logger.debug("skat",
                            "\u041a\u043e\u043b-\u0432\u043e \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0445 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u0437\u0430\u043a\u0430\u0437\u043e\u0432: "
                            + unregistered.size());

                    // Unregistered self-created orders are uploaded in one packet: as JSON when
                    // isBanned finds cmd.dordsjson in serverFeatures, otherwise as pipe-separated
                    // lines. DORDSOK later clears them locally, so they are resent at each SID
                    // until then.
                    if (unregistered.size() > 0) {
                        ArrayList<String> lines = new ArrayList<>();

                        if (isBanned("cmd.dordsjson")) {
                            try {
                                JSONArray array = new JSONArray();

                                for (OrderRecord item : (List<OrderRecord>) unregistered) {
                                    // fare, distance and standing time go in as stored; the tariff
                                    // object is added only when a tariff id was recorded.
                                    JSONObject attributes = new JSONObject();
                                    attributes.put("fare", item.taximeterData.fare);
                                    attributes.put("distance", item.distance);

                                    if (item.taximeterData.tariffId != null) {
                                        JSONObject tariff = new JSONObject();
                                        tariff.put("id", item.taximeterData.tariffId);
                                        attributes.put("tariff", tariff);
                                    }

                                    JSONObject time = new JSONObject();
                                    time.put("standing", item.standing);
                                    time.put("registered", StringUtils.formatDate(item.dateR));
                                    attributes.put("time", time);

                                    JSONObject wrapper = new JSONObject();
                                    wrapper.put("attributes", attributes);
                                    array.put(wrapper);
                                }

                                // A JSONException while building drops the whole upload for this
                                // session, and the orders stay unregistered until a later SID
                                // succeeds.
                                sendMessage("$DORDSJSON;" + array.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Logger.debug("skat",
                                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u0442\u044c JSON \u0441 \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u043c\u0438 \u0437\u0430\u043a\u0430\u0437\u0430\u043c\u0438");
                            }
                        } else {
                            for (OrderRecord item : (List<OrderRecord>) unregistered) {
                                // Fields are registration time in seconds, fare, distance and
                                // standing. Registered at 1000000 ms with fare 250.5 gives
                                // "1000|250.50|12|300", with a dot whatever the device's locale.
                                // %d requires distance and standing to be integral types.
                                lines.add(String.format(Locale.ENGLISH, "%s|%.2f|%d|%d", Long.valueOf(item.dateR.getTime() / 1000L),
                                        item.taximeterData.fare, item.distance, item.standing));
                            }

                            // Orders are joined with ';', so two orders give
                            // $DORDS;1000|250.50|12|300;2000|90.00|3|0.
                            sendMessage("$DORDS;" + Joiner.on(';').join(lines));
                        }
                    }

                    // The session is up: the reconnect back-off returns to 5 seconds and the
                    // wake-up alarm is cancelled.
                    onSessionRestored();

                    // Intents queued by onStartCommand before the session existed are handled now
                    // in arrival order and then dropped.
                    if (pendingIntents != null && pendingIntents.size() > 0) {
                        for (Intent intent : pendingIntents) {
                            handleIntent(intent);
                        }

                        pendingIntents.clear();
                    }
                }

                // KICK closes the connection and, only while connectionRequired is set, reconnects
                // at once on the thread delivering the command rather than through the delayed
                // path.
                if (command.is("KICK")) {
                    Logger.debug("skat",
                            "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f");

                    connection.disconnect();

                    if (connectionRequired.get()) {
                        connection.connectIfNeeded();
                    } else {
                        Logger.debug("skat", "Connection is not required");
                    }
                }

                // A non-numeric argument throws here; onCommand logs it and the command is not
                // forwarded.
                if (command.is("PREPAIDTIME")) {
                    prepaidTime = Integer.parseInt((String) command.getArgs().get(0));

                    // orderListeners items are cast to whichever callback interface the call
                    // needs, and each call is guarded so finishBroadcast is reached.
                    for (ServiceStateCallback callback : (ArrayList<ServiceStateCallback>) orderListeners.getBroadcastItems()) {
                        try {
                            callback.onPrepaidTime(prepaidTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    orderListeners.finishBroadcast();
                }

                // The offer's text and sum are reset first so a reply without arguments clears the
                // old offer. When any argument is present, argument 1 must be a number.
                if (command.is("REQUEST_SESSION_INIT")) {
                    SkatService.setSessionOfferText(SkatService.this, "");
                    SkatService.setSessionOfferSum(SkatService.this, 0.0);

                    if (command.getArgs().size() > 0) {
                        SkatService.setSessionOfferText(SkatService.this, (String) command.getArgs().get(0));
                        SkatService.setSessionOfferSum(SkatService.this, Double.valueOf((String) command.getArgs().get(1)));
                    }

                    // sessionOfferTerms is not reset above, so a reply with fewer than three
                    // arguments keeps the terms of an earlier offer.
                    if (command.getArgs().size() > 2) {
                        String offerTerms = (String) command.getArgs().get(2);

                        try {
                            // Malformed terms are logged and not stored, and notifySessionOffer
                            // still runs.
                            SkatService.setSessionOfferTerms(SkatService.this, new JSONObject(offerTerms));
                        } catch (JSONException e) {
                            Logger.error("skat", "Unable to retrieve profile data");
                        }
                    }

                    notifySessionOffer();
                }

                if (command.is("EXTRAS")) {

                    Logger.debug("skat",
                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u0434\u043e\u043f.\u0443\u0441\u043b\u0443\u0433\u0438");

                    // The raw text is stored first and then parsed; loadGlobalExtras empties the
                    // extras table before inserting, so a malformed payload leaves it empty.
                    SkatService.setExtrasJson(SkatService.this, (String) command.getArgs().get(0));

                    loadGlobalExtras(SkatService.getExtrasJson(SkatService.this));
                }

                // POLYGONS replaces regionPolygons under its own lock and then runs a throttled
                // autoregistration check against the new shapes.
                if (command.is("POLYGONS")) {
                    Logger.debug("skat",
                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u043f\u043e\u043b\u0438\u0433\u043e\u043d\u044b \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                    String polygonsJson = (String) command.getArgs().get(0);

                    List regionPolygons = SkatService.getRegionPolygons(SkatService.this);

                    synchronized (regionPolygons) {
                        // A null payload returns from handleCommand, so neither the
                        // autoregistration check nor the forwarding below runs.
                        if (polygonsJson == null) {
                            return;
                        }

                        try {
                            JSONArray polygonList = new JSONArray(polygonsJson);

                            // Cleared only after the array parses, so malformed JSON keeps the
                            // previous polygons; a bad element partway leaves only those before
                            // it.
                            regionPolygons.clear();

                            for (int idx = 0; idx < polygonList.length(); idx++)
                                regionPolygons.add(new RegionPolygon(polygonList.getJSONObject(idx)));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Not forced, so it scans only when 60 seconds have passed since the last scan
                    // or none was made.
                    checkAutoRegistration(false);
                }

                // BINDOK marks a stored order as accepted from the server with status 2.
                // updateOrder already persists it, so notifyOrderUpdated is then called with save
                // false.
                if (command.is("BINDOK")) {
                    Logger.debug("skat",
                            "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u0437\u0430\u043a\u0430\u0437\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c");
                    int orderId = Integer.parseInt((String) command.getArgs().get(0));

                    Order order = database.orders.findOrderById(orderId);

                    if (order != null) {
                        order.setFromServer(true);
                        order.setAccepted(true);
                        order.setStatus(2);

                        order = database.orders.updateOrder(order);

                        notifyOrderUpdated(order, false);
                    }
                }

                if (command.is("BUSYSTATE")) {
                    // Any first argument other than "0" means busy.
                    boolean isBusy = !((String) command.getArgs().get(0)).equals("0");
                    boolean isSystemBusy = false;

                    if (command.getArgs().size() > 1) {
                        JSONArray busyExtras;
                        try {
                            busyExtras = new JSONArray((String) command.getArgs().get(1));

                            // The second argument is a JSON list; more than one entry when busy,
                            // or any entry when free, counts as system busy. Busy with ["a","b"]
                            // gives true, busy with ["a"] gives false, free with ["a"] gives true.
                            if (busyExtras.length() > (isBusy ? 1 : 0))
                                isSystemBusy = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isBusy", isBusy);
                    bundle.putBoolean("isSystemBusy", isSystemBusy);
                    broadcaster.send("SkatServiceState", 1, bundle, true);
                }

                // RGNSLST rewrites the private "regions" file with one "id,name" line per
                // argument, then reloads the map and the taximeter's regions.
                if (command.is("RGNSLST")) {
                    OutputStream os = null;

                    try {
                        os = new BufferedOutputStream(openFileOutput("regions", MODE_PRIVATE));

                        for (int i = 0; i < command.getArgs().size(); i++) {
                            // Строки без запятой дополняются порядковым номером
                            String line =
                                    ((String) command.getArgs().get(i)).contains(",")
                                    ? String.format("%s\n", command.getArgs().get(i))
                                    : String.format("%s,%s\n", i + 1, command.getArgs().get(i));

                            // An argument without a comma gets its 1-based position as id, e.g.
                            // argument 0 "Center" becomes "1,Center", while "5,North" is written
                            // as it is.
                            Logger.debug("skat", "write line " + line);
                            os.write(line.getBytes("UTF-8"));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (os != null)
                            try {
                                os.close();
                            } catch (Exception ex) {
                            }
                    }

                    // Reloaded after the stream is closed, so the reader sees the whole file; a
                    // write failure still reloads whatever reached the file.
                    SkatService.loadRegions(SkatService.this);
                    taximeter.regions.reload();
                }

                // ORDONRUNJSON is an order offered while the current one runs. Argument 1 equal to
                // "1" sets savedActive, and the order is stored before the dispatcher sees it.
                // Failures are caught here, so the command is still forwarded.
                if (command.is("ORDONRUNJSON")) {
                    Logger.debug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                    try {
                        Order order = new Order((String) command.getArgs().get(0));
                        order.setFromServer(true);
                        setRequestedDispatchMode(order);

                        boolean savedActive = command.getArgs().size() > 1
                                ? ((String) command.getArgs().get(1)).equals("1") : false;

                        Logger.debug("SkatService",
                                "\u041f\u0440\u0438\u0448\u0435\u043b \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                        database.orders.save(order.data);
                        orderDispatcher.onOrderOnRun(order, savedActive);

                    } catch (Exception e) {
                        Logger.error("skat",
                                "\u041d\u0435 \u0423\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0437\u0430\u043a\u0430\u0437\u0435 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                    }

                }

                // ORDJSON delivers a full order. It is rejected as BUSY while another order is
                // active, unless the active one is pending and has the same id: active 17 pending
                // with incoming 17 replaces it, incoming 18 is rejected.
                if (command.is("ORDJSON")) {
                    Logger.debug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432 JSON");
                    // confirmed is cleared even when the new order is then rejected.
                    confirmed = false;

                    synchronized (orderState) {
                        Order order = new Order((String) command.getArgs().get(0));
                        order.setFromServer(true);

                        if (hasActiveOrder() && (!orderState.order.isPending()
                                || !order.getId().equals(orderState.order.getId()))) {
                            // Уже есть активный заказ, отклоняем новый
                            Logger.debug("skat", "Order is active. Ignoring");

                            if (lastLocation != null) {
                                // Locale.ENGLISH keeps a dot as decimal separator, and %f writes
                                // six decimals, e.g. 37.6 becomes 37.600000.
                                sendMessage(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY;%f;%f", order.getId(),
                                        Double.valueOf(lastLocation.getLongitude()),
                                        Double.valueOf(lastLocation.getLatitude())));
                            } else
                                sendMessage(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY", order.getId()));

                            // The driver is told, and the rejection recorded in Crashlytics, only
                            // when the active order is still pending.
                            if (orderState.order.isPending()) {
                                showNotification(102, String.format(getString(R.string.already_on_order),
                                        order.getId(), orderState.order.getId()));

                                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.ENGLISH,
                                        "Bookings. Reject %d. Already on %d",
                                        order.getId(),
                                        orderState.order.getId())));
                            }
                        } else {
                            // The accepted order replaces the state: reset, stored, then made
                            // active through setOrder, which also acknowledges it with $RCV.
                            orderState.reset();
                            database.orders.save(order.data);
                            setOrder(order);
                        }
                    }
                }

                // ORDCH replaces a stored order with the server's version while keeping local
                // facts the server copy lacks. Orders that are not stored locally are ignored.
                if (command.is("ORDCH")) {
                    Integer regId = Integer.valueOf((String) command.getArgs().get(0));

                    Logger.debug("SkatService", String.format(Locale.US,
                            "\u0417\u0430\u043a\u0430\u0437 %d \u0438\u0437\u043c\u0435\u043d\u0435\u043d \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435",
                            regId));

                    Order oldOrder = database.orders.findOrderById(regId);

                    if (oldOrder != null) {

                        Order newOrder = new Order((String) command.getArgs().get(1));

                        boolean hasChanges = newOrder.hasChanges();

                        newOrder.setFromServer(true);
                        newOrder.setAccepted(oldOrder.isAccepted());

                        // Status comes from the old order when the new one has none, or when the
                        // old one is 4 or counted as started by OrderValidator, so a server edit
                        // leaves such a trip's status as it was.
                        if (newOrder.getStatus() == null)
                            newOrder.setStatus(oldOrder.getStatus());
                        else if (oldOrder.getStatus() != null
                                && (oldOrder.getStatus().intValue() == 4 || OrderValidator.isStarted(oldOrder.getStatus()))) {
                            newOrder.setStatus(oldOrder.getStatus());
                        }

                        // Confirmation and notification times are copied from the old order only
                        // when the new one lacks them.
                        if (newOrder.getConfirmedAt() == null) {
                            newOrder.setConfirmedAt(oldOrder.getConfirmedAt());
                        }

                        if (newOrder.getTimeNotifiedAt() == null) {
                            newOrder.setTimeNotifiedAt(oldOrder.getTimeNotifiedAt());
                        }

                        if (newOrder.getOnPlaceNotifiedAt() == null) {
                            newOrder.setOnPlaceNotifiedAt(oldOrder.getOnPlaceNotifiedAt());
                        }

                        // A fixed metered rate gets as standing rate the taximeter's rate with the
                        // same id.
                        if (newOrder.hasRate() && newOrder.getRate().isMetered() && newOrder.getRate().isFixed()) {
                            newOrder.getRate().setStandingRate(taximeter.findRate(newOrder.getRate().getId()));
                        }

                        // Only when the edited order is the active one is the taximeter updated:
                        // order data first, then rate and cost when present. hasChanges was read
                        // before setFromServer, and a true value plays the changed sound.
                        synchronized (orderState) {
                            if (orderState.order != null && newOrder.getId().equals(orderState.order.getId())) {
                                // Измененный заказ является активным, обновляем его параметры
                                taximeter.applyOrder(newOrder);
                                orderState.update(newOrder);

                                if (newOrder.hasRate())
                                    taximeter.setRate(newOrder.getRate());

                                if (newOrder.hasCost())
                                    taximeter.setCost(newOrder.getCost());

                                if (hasChanges) soundPlayer.play("sound:order:changed");
                            }
                        }

                        // Persisted and announced whether or not it is the active order.
                        updateOrder(newOrder);
                    }
                }

                // EXCHANGEORDERDETAILS carries order details as JSON with an orderId. The offline
                // handler gets the payload first; when it reports the payload handled, nothing
                // else here runs, though the command is still forwarded.
                if (command.is("EXCHANGEORDERDETAILS")) {

                    Logger.debug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430 \u0441 \u0431\u0438\u0440\u0436\u0438");

                    if (!offlineOrderHandler.handleDetails((String) command.getArgs().get(0))) {
                        synchronized (orderState) {
                            try {
                                JSONObject orderData = new JSONObject((String) command.getArgs().get(0));

                                Order order;

                                // The active object is preferred so the update lands on the
                                // instance orderState holds; otherwise the stored copy is loaded.
                                if (hasActiveOrder() && orderState.order.getId().equals(orderData.getInt("orderId"))) {
                                    order = orderState.order;
                                } else {
                                    order = null;
                                }

                                if (order == null)
                                    order = database.orders.findOrderById(orderData.getInt("orderId"));

                                if (order != null) {
                                    order.update(orderData);
                                    order.setFromServer(true);

                                    // With a different order active the details are only saved and
                                    // handleCommand returns, so the command is not forwarded.
                                    if (hasActiveOrder()) {
                                        if (!orderState.order.getId().equals(order.getId())) {
                                            database.orders.save(order.data);
                                            return;
                                        }

                                        // Status 10 starts the waiting timer. Statuses 3 and 11
                                        // restart the wait at the rate's minutes times 60, e.g. 5
                                        // minutes gives 300 seconds, and 11 also starts the timer.
                                        if (order.getStatus().intValue() == 10) {
                                            orderState.startWaitingTimer();
                                        }

                                        if (order.getStatus().intValue() == 3
                                                || order.getStatus().intValue() == 11) {
                                            orderState.restartWaitTime(order.getRate().getWaitMinutes() * 60, true);

                                            if (order.getStatus().intValue() == 11) {
                                                orderState.startWaitingTimer();
                                            }
                                        }
                                    } else {
                                        // With no active order this order becomes active;
                                        // noReceipt true means no $RCV is sent.
                                        setActiveOrder(order, true);
                                    }

                                    orderState.save();
                                    // Refreshed after the state is saved, so the status-11 wait
                                    // restart in ORDST uses the current rate's free wait.
                                    waitMinutes = taximeter.getFreeWaitMinutes();

                                    if (!order.hasRate()) {
                                        order.setRate(taximeter.getRate());
                                    }

                                    updateOrder(order);
                                } else
                                    FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.ENGLISH,
                                            "Receiving invalid exchange booking %d",
                                            Integer.valueOf(orderData.getInt("orderId")))));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Комиссия по умолчанию для обещанного платежа
                double fee = 0.0;

                // ORDDETAILS layout by index: 0 id, 1 rate id, 2-3 source street and name, 4-5
                // destination street and name, 6 client name, 7 comment, 8-9 source lon and lat,
                // 10-11 destination lon and lat, 12 memorize flag, 13 description, 14 standing
                // fare id, 15-16 region names, 17-18 place markups, 19 order markup, 20 extras
                // JSON, 21 status, 22 wait minutes.
                if (command.is("ORDDETAILS")) {
                    Logger.debug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430");

                    Integer regId = Integer.valueOf((String) command.getArgs().get(0));

                    // Here the offline handler gets only argument 0, the order id.
                    if (!offlineOrderHandler.handleDetails((String) command.getArgs().get(0))) {
                        synchronized (orderState) {
                            Order order;

                            if (hasActiveOrder() && orderState.order.getId().equals(regId)) {
                                order = orderState.order;
                            } else {
                                order = null;
                            }

                            if (order == null) {
                                order = database.orders.findOrderById(regId);
                            }

                            if (order != null) {
                                order.setFromServer(true);

                                Logger.debug("skat",
                                        "\u0414\u043b\u0438\u043d\u0430 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432: "
                                        + command.getArgs().size());

                                // Name and comment default to empty, so a packet without them
                                // overwrites the stored values with empty strings.
                                String comment = "";
                                String name = "";
                                String rateId = (String) command.getArgs().get(1);

                                if (command.getArgs().size() > 6) {
                                    name = (String) command.getArgs().get(6);
                                }

                                order.setComment(command.getArgs().size() > 7 ? (String) command.getArgs().get(7) : comment);

                                Client client = order.getClient();

                                if (client == null) client = new Client();

                                client.setName(name);
                                order.setClient(client);

                                Place from = order.getSource();

                                if (from == null) from = new Place();

                                from.setStreet((String) command.getArgs().get(2));
                                from.setName((String) command.getArgs().get(3));

                                Place to = order.getDestination();

                                if (to == null) to = new Place();

                                to.setStreet((String) command.getArgs().get(4));
                                to.setName((String) command.getArgs().get(5));

                                // Coordinates come as lon and lat pairs; a packet without them
                                // resets the place to 0.0, 0.0.
                                if (command.getArgs().size() > 8) {
                                    from.setLongitude(Double.parseDouble((String) command.getArgs().get(8)));
                                    from.setLatitude(Double.parseDouble((String) command.getArgs().get(9)));
                                } else {
                                    from.setLongitude(0.0);
                                    from.setLatitude(0.0);
                                }

                                if (command.getArgs().size() > 10) {
                                    to.setLongitude(Double.parseDouble((String) command.getArgs().get(10)));
                                    to.setLatitude(Double.parseDouble((String) command.getArgs().get(11)));
                                } else {
                                    to.setLongitude(0.0);
                                    to.setLatitude(0.0);
                                }

                                if (command.getArgs().size() > 12) {
                                    boolean shouldMemorize = Boolean.parseBoolean((String) command.getArgs().get(12));
                                    order.setMemorize(shouldMemorize);
                                }

                                if (command.getArgs().size() > 13) {
                                    order.setDescription((String) command.getArgs().get(13));
                                }

                                if (command.getArgs().size() > 15) {
                                    from.setRegionName((String) command.getArgs().get(15));
                                }

                                if (command.getArgs().size() > 16) {
                                    to.setRegionName((String) command.getArgs().get(16));
                                }

                                // A trailing % makes the markup a percentage, so "15%" stores
                                // percent 15 and "40" stores a fixed 40; indexes 18 and 19 follow
                                // the same rule.
                                if (command.getArgs().size() > 17 && !StringUtils.isEmpty((String) command.getArgs().get(17))) {
                                    if (((String) command.getArgs().get(17)).endsWith("%")) {
                                        from.setMarkupPercent(new BigDecimal(((String) command.getArgs().get(17))
                                                .substring(0, ((String) command.getArgs().get(17)).length() - 1)));
                                    } else {
                                        from.setMarkupFixed(new BigDecimal((String) command.getArgs().get(17)));
                                    }
                                }

                                if (command.getArgs().size() > 18 && !StringUtils.isEmpty((String) command.getArgs().get(18))) {
                                    if (((String) command.getArgs().get(18)).endsWith("%")) {
                                        to.setMarkupPercent(new BigDecimal(((String) command.getArgs().get(18))
                                                .substring(0, ((String) command.getArgs().get(18)).length() - 1)));
                                    } else {
                                        to.setMarkupFixed(new BigDecimal((String) command.getArgs().get(18)));
                                    }
                                }

                                if (command.getArgs().size() > 19 && !StringUtils.isEmpty((String) command.getArgs().get(19))) {
                                    if (((String) command.getArgs().get(19)).endsWith("%")) {
                                        order.setMarkupInPercent(true);
                                        order.setMarkup(new BigDecimal(((String) command.getArgs().get(19))
                                                .substring(0, ((String) command.getArgs().get(19)).length() - 1)));
                                    } else {
                                        order.setMarkupInPercent(false);
                                        order.setMarkup(new BigDecimal((String) command.getArgs().get(19)));
                                    }
                                }

                                // Extras are replaced only when index 20 is non-empty. Each gets
                                // its rate resolved by id and, for a positive extra id, the name
                                // of the matching global extra.
                                if (command.getArgs().size() > 20 && !StringUtils.isEmpty((String) command.getArgs().get(20))) {
                                    try {
                                        order.clearExtras();

                                        JSONArray extrasJSON = new JSONArray((String) command.getArgs().get(20));

                                        for (int idx = 0; idx < extrasJSON.length(); idx++) {
                                            JSONObject extra = extrasJSON.getJSONObject(idx);
                                            OrderExtra orderExtra = new OrderExtra(extra);

                                            if (orderExtra.getRateId() != null
                                                    && orderExtra.getRate() == null) {
                                                orderExtra.setRate(taximeter.findRate(orderExtra.getRateId()));
                                            }

                                            if (orderExtra.getExtraId() > 0) {
                                                orderExtra.setName(getExtraName(orderExtra.getExtraId()));
                                            }

                                            order.addExtra(orderExtra);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                order.setSource(from);
                                order.setDestination(to);

                                // Rate choice: the order's own rate, else the taximeter rate for
                                // index 1, else an empty Rate; rateId is stored in every case.
                                Rate rate = order.getRate();

                                if (rate == null)
                                    rate = taximeter.findRate(rateId);

                                if (rate == null) rate = new Rate();

                                order.setRate(rate);
                                order.setRateId(rateId);

                                Logger.debug("skat",
                                        "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c \u0434\u0435\u0442\u0430\u043b\u0438 \u0432 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438");

                                // Index 21 sets a status only when the order had none, and any
                                // status other than 1 and 5 marks the order accepted.
                                if (order.getStatus() == null && command.getArgs().size() > 21
                                        && !StringUtils.isEmpty((String) command.getArgs().get(21))) {
                                    int status = Integer.parseInt((String) command.getArgs().get(21));
                                    order.setStatus(status);

                                    if (status != 1 && status != 5)
                                        order.setAccepted(true);
                                }

                                // With another order active, the details are saved and the command
                                // goes no further.
                                if (hasActiveOrder()) {
                                    if (!orderState.order.getId().equals(regId)) {
                                        database.orders.save(order.data);
                                        return;
                                    }
                                } else {
                                    // Index 22 is in minutes, so "7" gives 420 seconds, and
                                    // applies only to status 2 or 10; statuses 3 and 11 then use
                                    // the rate's wait instead.
                                    if ((order.getStatus().intValue() == 2 || order.getStatus().intValue() == 10)
                                            && command.getArgs().size() > 22
                                            && !StringUtils.isEmpty((String) command.getArgs().get(22))) {
                                        // Время ожидания передается в минутах
                                        orderState.setWaitTime(Integer.parseInt((String) command.getArgs().get(22)) * 60);

                                        if (order.getStatus().intValue() == 10) {
                                            orderState.startWaitingTimer();
                                        }
                                    }

                                    if (order.getStatus().intValue() == 3
                                            || order.getStatus().intValue() == 11) {
                                        orderState.setWaitTime(order.getRate().getWaitMinutes() * 60);

                                        if (order.getStatus().intValue() == 11) {
                                            orderState.startWaitingTimer();
                                        }
                                    }

                                    setActiveOrder(order, true);
                                }

                                Logger.debug("skat",
                                        "\u0414\u0435\u0442\u0430\u043b\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b, \u0430\u043d\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u0435\u043c \u0442\u0430\u0440\u0438\u0444");
                                // A fixed rate always goes to the taximeter, with a standing rate
                                // from index 14 when the taximeter is idle. Other rates are
                                // selected only while it is idle; a running taximeter keeps its
                                // rate.
                                if (rate.isFixed()) {
                                    try {
                                        if (command.getArgs().size() > 14) {
                                            int fareId = Integer.parseInt((String) command.getArgs().get(14));
                                            Logger.debug("skat",
                                                    "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0442\u0430\u0440\u0438\u0444 \u0434\u043b\u044f \u0441\u0442\u043e\u044f\u043d\u043e\u0447\u043d\u043e\u0433\u043e \u0441\u0447\u0435\u0442\u0447\u0438\u043a\u0430. \u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0432 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440");
                                            if (!taximeter.isRunning())
                                                rate.setStandingRate(taximeter.findRate(fareId));
                                        }
                                    } catch (Exception e) {
                                        Logger.error("skat",
                                                "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0442\u0430\u0440\u0438\u0444\u0430 \u0434\u043b\u044f \u0441\u0442\u043e\u044f\u043d\u043a\u0438");
                                        e.printStackTrace();
                                    }

                                    Logger.debug("skat",
                                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 \u0444\u0438\u043a\u0441\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u0430\u044f \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u043f\u043e\u0435\u0437\u0434\u043a\u0438 "
                                            + rate.getFixedPrice());

                                    taximeter.setRate(rate);
                                } else if (!taximeter.isRunning()) {
                                    taximeter.selectRate(rate.getId(), true);
                                } else {
                                    Logger.debug("skat",
                                            "\u0422\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u0442\u0430\u0440\u0438\u0444 \u043d\u0435 \u043c\u0435\u043d\u044f\u0435\u043c");
                                }

                                // Saved before waitMinutes is refreshed from the taximeter; an
                                // order still without a rate takes the taximeter's.
                                orderState.save();
                                waitMinutes = taximeter.getFreeWaitMinutes();

                                if (!order.hasRate()) {
                                    order.setRate(taximeter.getRate());
                                }

                                updateOrder(order);
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.ENGLISH,
                                        "Receiving invalid booking %d", regId)));
                            }
                        }
                    }
                }

                // ORDPAY closes an order as paid with status 100, whether it is active or only
                // stored, and shows a toast on the main looper.
                if (command.is("ORDPAY")) {
                    Integer orderId = Integer.valueOf((String) command.getArgs().get(0));
                    Order order;

                    if (orderState.order != null && orderId.equals(orderState.order.getId()))
                        order = orderState.order;
                    else
                        order = database.orders.findOrderById(orderId);

                    if (order != null) {
                        order.setFromServer(true);
                        order.setStatus(100);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.payment_received),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                        // isPreliminary is passed as resetClosing, so closingOrderId is cleared
                        // only for a preliminary order.
                        finishOrder(order.getId(), order.isPreliminary(), 100);
                    } else Logger.debug("SkatService", String.format("Order with id = %s is not found", orderId));
                }

                // CFRM confirms the active order. confirmedTimeMinutes is updated even when the id
                // is not the active one.
                if (command.is("CFRM")) {

                    final Integer orderId = Integer.valueOf((String) command.getArgs().get(0));

                    if (command.getArgs().size() > 1) {
                        confirmedTimeMinutes = Integer.valueOf((String) command.getArgs().get(1));
                    }

                    if (hasActiveOrder() && orderId.equals(orderState.order.getId())) {
                        // Status becomes 2 unless it is already 10. Wait time is the minutes times
                        // 60, e.g. 3 gives 180 seconds, and status 10 restarts the waiting timer.
                        if (orderState.order.getStatus().intValue() != 10)
                            orderState.setStatus(2);

                        orderState.order.setFromServer(true);
                        orderState.setConfirmed(true);
                        orderState.setWaitTime(confirmedTimeMinutes.intValue() * 60);

                        orderState.timerPending = false;

                        if (orderState.order.getStatus().intValue() == 10) {
                            orderState.startWaitingTimer();
                        }

                        orderState.save();

                        updateOrder(orderState.order);
                    }
                }

                // ORDST is a status push. The stored copy is preferred, the active object is the
                // fallback, and orders already finished are ignored.
                if (command.is("ORDST")) {
                    Integer regId = Integer.valueOf((String) command.getArgs().get(0));
                    int newStatusValue = Integer.parseInt((String) command.getArgs().get(1));
                    Integer newStatus = newStatusValue;

                    boolean isActive = orderState.order != null && regId.equals(orderState.order.getId());

                    Order order = database.orders.findOrderById(regId);

                    if (order == null && isActive) order = orderState.order;

                    if (order != null && !order.isFinished()) {
                        boolean hasChanges = order.hasChanges();

                        // orderStatus takes the order's previous status here, before any
                        // comparison.
                        orderStatus = order.getStatus();

                        order.setFromServer(true);

                        synchronized (orderState) {
                            if (hasActiveOrder() && regId.equals(orderState.order.getId())) {
                                // A repeated status returns, so it is neither saved nor forwarded.
                                if (orderStatus != null && orderStatus.equals(newStatus)) {
                                    Logger.debug("skat",
                                            "\u0421\u0442\u0430\u0442\u0443\u0441 \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
                                    return;
                                }

                                Logger.debug("skat", "Updating order status");

                                // Statuses 10 and 11 are dropped while the local status is 4.
                                // Status 11 records the on-place time and restarts the wait at
                                // waitMinutes times 60, e.g. 10 gives 600 seconds; status 10
                                // records the notify time.
                                if (newStatusValue == 10 || newStatusValue == 11) {
                                    if (orderStatus.intValue() == 4) {
                                        return;
                                    }

                                    if (newStatusValue == 11) {
                                        orderState.order.setOnPlaceNotifiedAt(new Date());
                                        orderState.restartWaitTime(waitMinutes * 60, true);
                                    }

                                    if (newStatusValue == 10)
                                        orderState.order.setTimeNotifiedAt(new Date());

                                    orderState.startWaitingTimer();

                                    soundPlayer.play("sound:order:confirmed");
                                }

                                setOrderStatus(newStatus);

                                if (OrderValidator.isCancelled(newStatus)) {
                                    // A cancelled active order returns before orderState.save,
                                    // leaving cancelOrderWithNotice to clean it up.
                                    cancelOrderWithNotice(order.getId(), order.isPreliminary(), newStatus, hasChanges);
                                    return;
                                }

                                // Saved only for statuses that are not cancellations; status 100
                                // then finishes the order, any other status updates the stored
                                // row.
                                orderState.save();

                                if (newStatusValue == 100) {

                                    if (orderState.order.isCashless()) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(),
                                                        getString(R.string.payment_received),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    finishOrder(order.getId(), order.isPreliminary(), newStatus);
                                } else {
                                    database.orders.updateOrder(orderState.order);
                                }

                                // From here the active object is the one announced below.
                                order = orderState.order;

                            } else {
                                Logger.debug("skat",
                                        "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
                                Logger.debug("skat",
                                        "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");

                                // A non-active order gets the status and notify times, is stored,
                                // and is cancelled with notice when the status is a cancellation.
                                order.setStatus(newStatus);

                                if (newStatusValue == 10) {
                                    Logger.debug("skat",
                                            "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
                                    order.setTimeNotifiedAt(new Date());
                                }

                                if (newStatusValue == 11) {
                                    Logger.debug("skat",
                                            "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u043f\u043e\u0434\u044a\u0435\u0434\u0435 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
                                    order.setOnPlaceNotifiedAt(new Date());
                                }

                                database.orders.updateOrder(order);

                                if (OrderValidator.isCancelled(newStatus)) {
                                    cancelOrderWithNotice(order.getId(), order.isPreliminary(), newStatus, hasChanges);
                                }
                            }
                        }

                        // Statuses that OrderValidator.isFinal accepts are not announced here.
                        if (!OrderValidator.isFinal(newStatus))
                            updateOrder(order);
                    } else {
                        Logger.debug("skat", String.format("Order with id = %s not found", regId));
                    }
                }

                // ORDSTATUS answers the $GETORDSTATUS sent at SID and reconciles the server's
                // status with the local one. Where the local status is ahead, the local step is
                // sent again instead of applying the server's.
                if (command.is("ORDSTATUS")) {
                    int regIdValue = Integer.parseInt((String) command.getArgs().get(0));
                    Integer regId = regIdValue;
                    int newStatusValue = Integer.parseInt((String) command.getArgs().get(1));
                    Integer newStatus = newStatusValue;

                    boolean isActive = orderState.order != null && regId.equals(orderState.order.getId());

                    Order order = database.orders.findOrderById(regIdValue);

                    if (order == null && isActive)
                        order = orderState.order;

                    boolean hasChanges = order != null && order.hasChanges();

                    if (order != null) {
                        order.setFromServer(true);
                    }

                    synchronized (orderState) {
                        if (hasActiveOrder() && orderState.order.getId().equals(regId)
                                && order != null) {

                            orderStatus = orderState.order.getStatus();

                            Logger.debug("skat",
                                    "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0441\u0442\u0430\u0442\u0443\u0441 \u0437\u0430\u043a\u0430\u0437\u0430 "
                                    + newStatus
                                    + " \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u0441\u0442\u0430\u0442\u0443\u0441 "
                                    + orderStatus);

                            if (OrderValidator.isCancelled(newStatus)) {
                                cancelOrderWithNotice(order.getId(), order.isPreliminary(), newStatus, hasChanges);
                                return;
                            }

                            // Status 100 from the server finishes the active order and stops here.
                            if (newStatusValue == 100) {
                                finishOrder(order.getId(), order.isPreliminary(), newStatus);
                                return;
                            }

                            // Local 7 with server 11: status 7 is sent to the server again.
                            if (orderStatus.intValue() == 7 && newStatusValue == 11) {
                                Logger.debug("skat", "send 7 status to server");
                                sendMessage("$ORDST;" + orderState.order.getId() + ";7");
                                return;
                            }

                            // Local 2 with server 1 or 5: the confirmation is resent with
                            // confirmedTimeMinutes and, when known, the position, e.g. $CFRM;120;3
                            // without a fix.
                            if (orderStatus.intValue() == 2 && (newStatusValue == 1 || newStatusValue == 5)) {
                                Logger.debug("skat",
                                        "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f");

                                if (lastLocation != null) {
                                    sendMessage("$CFRM;" + orderState.order.getId() + ";" + confirmedTimeMinutes
                                            + ";" + lastLocation.getLongitude() + ";"
                                            + lastLocation.getLatitude());
                                } else {
                                    sendMessage("$CFRM;" + orderState.order.getId() + ";" + confirmedTimeMinutes);
                                }

                                return;
                            }

                            // Local 3 with server 10: the on-place message is sent again.
                            if (orderStatus.intValue() == 3 && newStatusValue == 10) {
                                Logger.debug("skat",
                                        "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043d\u0430 \u0437\u0430\u043a\u0430\u0437");

                                if (lastLocation != null) {
                                    sendMessage("$ONPLACE;" + orderState.order.getId() + ";"
                                            + lastLocation.getLongitude() + ";"
                                            + lastLocation.getLatitude());
                                } else
                                    sendMessage("$ONPLACE;" + orderState.order.getId());

                                return;
                            }

                            // Local 4 with any other server status: status 4 is sent again, with
                            // the position when known.
                            if (orderStatus.intValue() == 4 && newStatusValue != 4) {
                                Logger.debug("skat", "send 4 status to server");

                                if (lastLocation != null) {
                                    sendMessage("$ORDST;" + orderState.order.getId() + ";4;"
                                            + lastLocation.getLongitude() + ";"
                                            + lastLocation.getLatitude());
                                } else {
                                    sendMessage("$ORDST;" + orderState.order.getId() + ";4");
                                }

                                return;
                            }

                            if (orderStatus.intValue() == 7 && newStatusValue == 11) {
                                Logger.debug("skat",
                                        "\u0421\u0442\u0430\u0442\u0443\u0441 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u043d\u0430 \u0431\u043e\u043b\u0435\u0435 \u0440\u0430\u043d\u043d\u0438\u0439. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
                            } else if (!newStatus.equals(orderStatus) || newStatusValue == 87) {
                                Logger.debug("skat",
                                        "\u0421\u0442\u0430\u0442\u0443\u0441 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u0437\u0430 \u0432\u0440\u0435\u043c\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u044f \u0441\u0432\u044f\u0437\u0438");

                                // Any other difference, or status 87 even when unchanged, is
                                // applied and announced.
                                if (!OrderValidator.isCancelled(newStatus))
                                    setOrderStatus(newStatus);

                                updateOrder(order);
                            }
                        } else {
                            Logger.debug("skat",
                                    "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
                            Logger.debug("skat",
                                    "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");

                            // A non-active order that is not stored locally ends here without
                            // forwarding.
                            if (order == null) {
                                Logger.debug("skat",
                                        "\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0441\u0440\u0435\u0434\u0438 \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0445");
                                return;
                            }

                            order.setStatus(newStatus);

                            if (newStatusValue == 10) {
                                Logger.debug("skat",
                                        "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
                                order.setTimeNotifiedAt(new Date());
                            }

                            if (newStatusValue == 11) {
                                Logger.debug("skat",
                                        "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u043f\u043e\u0434\u044a\u0435\u0434\u0435 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
                                order.setOnPlaceNotifiedAt(new Date());
                            }

                            database.orders.save(order.data);

                            if (OrderValidator.isCancelled(newStatus)) {
                                cancelOrderWithNotice(order.getId(), order.isPreliminary(), newStatus, hasChanges);
                            }

                            // Status 100 finishes the order only while its row still exists, with
                            // a notification that names the source address.
                            if (100 == newStatusValue && database.orders.get(order.getId()) != null) {

                                showNotification(102, String.format("%s: %s", order.getSource().formatAddress(SkatService.this),
                                        getString(R.string.order_completed_by_operator)));

                                finishOrder(order.getId(), order.isPreliminary(), newStatus);
                            }
                        }
                    }
                }

                // CMPLTOK confirms a completion. removeOrder runs with skipNextOrder true, so no
                // next order is activated.
                if (command.is("CMPLTOK")) {
                    Integer regId = Integer.valueOf((String) command.getArgs().get(0));

                    Order order = database.orders.findOrderById(regId);

                    // Заказа локально может не быть
                    if (order == null) {
                        order = new Order();
                        order.setId(regId);
                        // The placeholder marks itself preliminary when its id equals
                        // closingOrderId; only its id reaches removeOrder.
                        order.setPreliminary(regId.equals(closingOrderId));
                        order.setStatus(100);
                    }

                    order.setFromServer(true);

                    removeOrder(order.getId(), regId.equals(closingOrderId), 100, true);
                }

                // RGN sets the driver and free-order counts of a known region; an unknown id
                // returns without forwarding.
                if (command.is("RGN")) {
                    try {
                        int regId = Integer.parseInt((String) command.getArgs().get(0));

                        RegionInfo region;

                        synchronized (regions) {
                            region = regions.get(regId);
                        }

                        if (region == null) {
                            Logger.debug("skat",
                                    "\u0422\u0430\u043a\u043e\u0433\u043e \u0440\u0430\u0439\u043e\u043d\u0430 \u043d\u0435\u0442 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435");
                            return;
                        }

                        region.setDriverCount(Integer.parseInt((String) command.getArgs().get(1)));
                        region.setFreeOrderCount(Integer.parseInt((String) command.getArgs().get(2)));

                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionCallbacks.getBroadcastItems()) {
                            try {
                                callback.onRegionCounts(regId, region.getDriverCount(), region.getFreeOrderCount());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        regionCallbacks.finishBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // POS stores the queue spot and may switch off autoregistration in button mode
                // before region listeners hear the position.
                if (command.is("POS")) {
                    queuePosition = Integer.parseInt((String) command.getArgs().get(0));
                    queueSize = Integer.parseInt((String) command.getArgs().get(1));

                    SkatService.refreshAutoregMode(SkatService.this);

                    for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionCallbacks.getBroadcastItems()) {
                        try {
                            callback.onPosition(queuePosition, queueSize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    regionCallbacks.finishBroadcast();
                }

                // UNREG clears the queue data and tells region listeners.
                if (command.is("UNREG")) {
                    Logger.debug("skat",
                            "\u0421\u043d\u044f\u0442\u0438\u0435 \u0441 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438");
                    queuePosition = null;
                    queueSize = null;

                    for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionCallbacks.getBroadcastItems()) {
                        try {
                            callback.onUnregistered();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    regionCallbacks.finishBroadcast();
                }

                // SMS is a message on the global channel, acknowledged with $SMSOK before any
                // processing. An empty or "0" sender means an operator.
                if (command.is("SMS")) {
                    sendMessage("$SMSOK");

                    // stored, so that a reply from the notification finds the operators' channel
                    ChatChannel activeChannel = database.channels.save(ChatChannel.globalChannel());

                    String senderId = (String) command.getArgs().get(0);
                    String text = (String) command.getArgs().get(1);

                    String sender = !StringUtils.isEmpty(senderId) && !senderId.equals("0") ? "driver" : "operator";

                    if (StringUtils.isEmpty(senderId) || senderId.equals("0"))
                        senderId = null;

                    // Отправитель может быть указан в тексте в скобках
                    if (senderId == null
                            && text.startsWith("(")) {
                        // e.g. "(12) hello" gives sender 12 and text "hello". "(12)" without the
                        // space does not split, so the sender becomes "12)" and the text empty.
                        String[] parts = text.split("\\) ");

                        String prefix = parts[0].substring(1);

                        try {
                            text = parts[1];
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            text = "";
                        }

                        senderId = prefix;
                    }

                    // The timestamp is converted to server time and also serves as the message id.
                    long timestamp = DateUtils.toServerMillis(new Date().getTime());

                    ChatMember member = new ChatMember();
                    member.setId(senderId);
                    member.setGroup(sender);
                    member.setName(member.getDisplayName());

                    ChatMessage message = new ChatMessage();
                    message.setTimestamp(timestamp);
                    message.setId(String.valueOf(message.getTimestamp()));
                    message.setChannelId(activeChannel.getId());
                    message.setSender(member);
                    message.setText(text);

                    // Delivery status 1 on arrival; SMSOK moves the last sent message to 2.
                    message.setDeliveryStatus(1);

                    chatHandler.notifyMessage(message.getId(), message);

                    for (ChatMessageData chatItem : (List<ChatMessageData>) database.messages.getOpenChats()) {
                        chatHandler.notifyChannel(activeChannel);
                    }

                    // With the overlay enabled an in-app notification of kind 100 is shown;
                    // otherwise the chat notifier shows the channel's unread messages.
                    if (overlayHelper.isEnabled()) {
                        String notificationText = !StringUtils.isEmpty(member.getDisplayName())
                                ? member.getDisplayName() + ": " + text : text;

                        showNotification(100, notificationText);
                    } else {
                        ChatNotifier.show(SkatService.this, activeChannel, database.messages.getUnreadMessages(activeChannel), null);
                    }
                }

                // SMSOK marks the last message sent on the global channel as delivered.
                if (command.is("SMSOK")) {
                    ChatMessage lastChatItem = database.messages.getLastSent(ChatChannel.globalChannel().getId());

                    if (lastChatItem != null) {
                        lastChatItem.setDeliveryStatus(2);

                        chatHandler.notifyMessage(lastChatItem.getId(), lastChatItem);

                        for (ChatMessageData chatItem : (List<ChatMessageData>) database.messages.getOpenChats()) {
                            chatHandler.notifyChannel(ChatChannel.globalChannel());
                        }
                    }
                }

                // Every ERR first broadcasts state 12. Each recognised code then returns, so ERR
                // is forwarded to callbacks only for codes that fall through to the end.
                if (command.is("ERR")) {
                    broadcaster.send("SkatServiceState", 12, null, true);

                    // badcommand only triggers the state broadcast above.
                    if (((String) command.getArgs().get(0)).equals("badcommand")) {
                        return;
                    }

                    // needssl stores the SSL port from argument 2 and turns useSsl on; the open
                    // connection is left as it is.
                    if (((String) command.getArgs().get(0)).equals("needssl")) {
                        Logger.debug("skat",
                                "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 ssl");
                        // Сохраняем параметры защищенного подключения в настройках
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("sslPort", Integer.parseInt((String) command.getArgs().get(2)));
                        editor.putBoolean("useSsl", true);
                        editor.apply();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "\u0421\u0435\u0440\u0432\u0435\u0440 \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u0435. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0434\u043b\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044f \u0437\u0430\u0449\u0438\u0449\u0435\u043d\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f",
                                        Toast.LENGTH_LONG).show();
                            }
                        });

                        return;
                    }

                    // toearly drops the active order through setOrder(null) and shows argument 1.
                    if (((String) command.getArgs().get(0)).equals("toearly")) {
                        Logger.debug("skat", "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0440\u0430\u043d\u043e");
                        setOrder(null);
                        showNotification(102, (String) command.getArgs().get(1));
                        return;
                    }

                    if (((String) command.getArgs().get(0)).equals("notlogin")) {
                        Logger.warn("skat",
                                "\u043d\u0435\u0442 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438");
                        showNotification(100, (String) command.getArgs().get(1));
                        return;
                    }

                    // sessionerror clears the stored sid and logs in again on the same connection.
                    if (((String) command.getArgs().get(0)).equals("sessionerror")) {
                        Logger.debug("skat",
                                "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0441\u0441\u0438\u0438");
                        // Сбрасываем старую сессию и авторизуемся заново
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("sid", "");
                        editor.apply();

                        connection.login();

                        return;
                    }

                    if (((String) command.getArgs().get(0)).equals("nogps")) {
                        Logger.debug("SkatService",
                                "\u041d\u0435\u0442 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b");

                        showToast(StringUtils.getString(R.string.gps_required), true);
                        return;
                    }

                    if (((String) command.getArgs().get(0)).equals("outofregion")) {
                        Logger.debug("SkatService",
                                "\u0417\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0440\u0430\u0439\u043e\u043d\u0430");
                        showToast(StringUtils.getString(R.string.outside_region), true);
                        return;
                    }

                    if (((String) command.getArgs().get(0)).equals("regionnotfound")) {
                        Logger.debug("SkatService",
                                "\u0417\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0440\u0430\u0439\u043e\u043d\u0430");
                        showToast(StringUtils.getString(R.string.region_not_detected), true);
                        return;
                    }

                    if (((String) command.getArgs().get(0)).equals("failed")) {
                        showNotification(100, (String) command.getArgs().get(1));
                        return;
                    }

                    // Codes not handled above first push an empty free-order list to listeners.
                    List<FreeOrder> clearList = new ArrayList<>();

                    for (FreeOrdersCallback callback : (ArrayList<FreeOrdersCallback>) freeOrderCallbacks.getBroadcastItems()) {
                        try {
                            callback.onFreeOrders(clearList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    freeOrderCallbacks.finishBroadcast();

                    // youban sets banned. With a readable reasons JSON in argument 2, updateBans
                    // stores them and notifies; without it, or when it fails to parse, reasons are
                    // cleared and only the message is shown.
                    if (((String) command.getArgs().get(0)).equals("youban")) {
                        String message = (String) command.getArgs().get(1);
                        banned = true;

                        if (command.getArgs().size() > 2) {
                            try {
                                JSONObject reasons = new JSONObject((String) command.getArgs().get(2));
                                updateBans(message, reasons);
                            } catch (JSONException e) {
                                SkatService.getBanReasons(SkatService.this).clear();
                                showNotification(101, message);
                            }
                        } else {
                            SkatService.getBanReasons(SkatService.this).clear();
                            showNotification(101, message);
                        }

                        return;
                    }

                    if (((String) command.getArgs().get(0)).equals("schedule")) {
                        showNotification(100, (String) command.getArgs().get(1));
                        return;
                    }

                    // Any other code is shown as a notification and falls through to forwarding.
                    showNotification(100, (String) command.getArgs().get(1));
                }

                // PHOTOREPORT maps the result to state 13: noreport and reject ask for a report,
                // and reject with argument 1 adds a rejection message; inprocess, waitcheck and
                // accept notify without asking.
                if (command.is("PHOTOREPORT")) {
                    String result = (String) command.getArgs().get(0);

                    if (result.equals("noreport") || result.equals("reject")) {
                        String message = result.equals("reject") && command.getArgs().size() > 1
                                ? String.format(getString(R.string.photoreport_rejected), command.getArgs().get(1))
                                : null;

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ask", true);
                        bundle.putString("rejectMessage", message);

                        broadcaster.send("SkatServiceState", 13, bundle, true);
                    }

                    if (result.equals("inprocess")) {
                        showNotification(101, getString(R.string.photoreport_in_process));

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ask", false);
                        broadcaster.send("SkatServiceState", 13, bundle, true);
                    }

                    if (result.equals("waitcheck")) {
                        showNotification(101, getString(R.string.photoreport_wait_check));

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ask", false);
                        broadcaster.send("SkatServiceState", 13, bundle, true);
                    }

                    if (result.equals("accept")) {
                        showNotification(101, getString(R.string.photoreport_accepted));

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ask", false);
                        broadcaster.send("SkatServiceState", 13, bundle, true);
                    }

                }

                // NFORDS: each non-empty argument is one free order line, with its distance from
                // lastLocation.
                if (command.is("NFORDS")) {

                    Logger.debug("SkatService", "FORDS " + command.getArgs().toString());

                    List<FreeOrder> freeOrders = new ArrayList<>();

                    if (command.getArgs().size() > 0) {
                        for (String line : (List<String>) command.getArgs()) {
                            if (line == null || line.equals(""))
                                continue;

                            FreeOrder item = new FreeOrder(line, true, getGlobalExtras());
                            item.updateDistance(lastLocation);

                            freeOrders.add(item);
                        }
                    }

                    for (FreeOrdersCallback callback : (ArrayList<FreeOrdersCallback>) freeOrderCallbacks.getBroadcastItems()) {
                        try {
                            callback.onFreeOrders(freeOrders);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    freeOrderCallbacks.finishBroadcast();
                }

                // GETATTACHED lists the orders the server binds to the driver. The stored ready
                // orders are read first, so the comparison below uses the state before this
                // update.
                if (command.is("GETATTACHED")) {
                    Logger.debug("SkatService", "GETATTACHED " + command.getArgs().toString());

                    List storedOrders = database.orders.getReadyOrders();
                    List<Order> attachedList = new ArrayList<>();

                    if (command.getArgs().size() > 0) {
                        for (String line : (List<String>) command.getArgs()) {
                            if (line == null || line.equals(""))
                                continue;

                            try {
                                JSONArray orderData = new JSONArray(line);

                                for (int idx = 0; idx < orderData.length(); idx++) {
                                    Order order = new Order(orderData.getJSONObject(idx).toString());

                                    order.setFromServer(true);

                                    if (OrderValidator.isAccepted(order.getStatus()))
                                        order.setAccepted(true);

                                    // Marked metered when the taximeter is counting this same
                                    // active order.
                                    if (taximeter.isRunning()
                                            && orderState.order != null
                                            && orderState.order.getId().equals(order.getId()))
                                        order.setMetered(true);

                                    setRequestedDispatchMode(order);

                                    order = database.orders.updateOrder(order);

                                    attachedList.add(order);

                                    updateOrder(order);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }

                    // Удаляем привязанные заказы, которых больше нет на сервере
                    for (OrderRecord item : (List<OrderRecord>) storedOrders) {
                        // Independent rows are kept; any other stored ready order missing from the
                        // list is deleted and cancelled with status 95.
                        if (!item.independent && !attachedList.contains(new Order(item))) {
                            database.orders.removeById(item.id);
                            cancelOrder(item.id, item.preliminary, 95);
                        }
                    }

                    // Listeners then get the refreshed full order list.
                    reloadOrders();
                }

                if (command.is("NO")) {
                    try {
                        int regId = Integer.parseInt((String) command.getArgs().get(0));

                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionCallbacks.getBroadcastItems()) {
                            try {
                                callback.onNewOrder(regId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionCallbacks.finishBroadcast();
                    } catch (NumberFormatException e) {
                        Logger.exception("SkatService", e);
                    }
                }

                // CARS: argument 0 is the region id, and the remaining arguments, possibly none,
                // are the cars.
                if (command.is("CARS")) {
                    int regionId = Integer.parseInt((String) command.getArgs().get(0));
                    List<String> carsList;

                    if (command.getArgs().size() == 1)
                        carsList = new ArrayList<>();
                    else
                        carsList = new ArrayList<>(command.getArgs().subList(1, command.getArgs().size()));

                    Logger.debug("SkatService", "cars " + carsList.toString());

                    for (RegionCarsCallback callback : (ArrayList<RegionCarsCallback>) carCallbacks.getBroadcastItems()) {
                        try {
                            callback.onCars(regionId, carsList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    carCallbacks.finishBroadcast();
                }

                // BLNC merges the balance into the user record. The first BLNC also marks the
                // service ready and broadcasts state 12.
                if (command.is("BLNC")) {
                    double balance = Double.parseDouble((String) command.getArgs().get(0));

                    JSONObject userObject = new JSONObject();

                    try {
                        userObject.put(User.BALANCE, balance);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    applyUserData(userObject);

                    if (!ready) {
                        ready = true;
                        broadcaster.send("SkatServiceState", 12, null, true);
                    }
                }

                if (command.is("SMSTMPLTS")) {
                    smsTemplates.clear();
                    smsTemplates.addAll(command.getArgs());
                }

                if (command.is("ORDERTIMES")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("orderTimeChoose", (String) command.getArgs().get(0));
                    // commit writes synchronously on the thread delivering the command.
                    editor.commit();
                }

                // Q updates a region's driver count; an unknown region fails inside the try, is
                // printed, and the command is still forwarded.
                if (command.is("Q")) {
                    int regId = Integer.parseInt((String) command.getArgs().get(0));
                    int drv = Integer.parseInt((String) command.getArgs().get(1));

                    try {
                        RegionInfo region;

                        synchronized (regions) {
                            region = regions.get(regId);
                        }

                        Logger.debug("skat", "Driver count change: " + drv + " rgn: " + region.getDriverCount()
                                + " isRentanexActive: " + taximeter.isRunning());

                        region.setDriverCount(drv);

                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionCallbacks.getBroadcastItems()) {
                            try {
                                callback.onDriverCount(regId, drv);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        regionCallbacks.finishBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (command.is("F")) {
                    int regId = Integer.parseInt((String) command.getArgs().get(0));
                    int frd = Integer.parseInt((String) command.getArgs().get(1));

                    try {
                        RegionInfo region;

                        synchronized (regions) {
                            region = regions.get(regId);
                        }

                        if (region == null) return;

                        Logger.debug("skat", "Free order change: " + frd + " rgn: " + region.getFreeOrderCount()
                                + " isRentanexActive: " + taximeter.isRunning());

                        // Звуковое оповещение о новых свободных заказах, только если водитель не в заказе
                        if (frd > region.getFreeOrderCount().intValue() && !hasActiveOrder())
                            soundPlayer.play("foSound");

                        // Stored after the comparison above, which plays foSound only when the
                        // count rises with no active order, e.g. 2 to 3 plays, 3 to 2 does not.
                        region.setFreeOrderCount(frd);

                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionCallbacks.getBroadcastItems()) {
                            try {
                                callback.onFreeOrderCount(regId, frd);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        regionCallbacks.finishBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (command.is("RESORDS")) {
                    int preOrdersCount = Integer.parseInt((String) command.getArgs().get(0));
                    notifyPreOrdersCount(preOrdersCount);
                }

                // ADS broadcasts state 2 with the ads count.
                if (command.is("ADS")) {
                    adsCount = Integer.parseInt((String) command.getArgs().get(0));
                    Logger.debug("SkatService", "service new ads count " + adsCount);
                    Bundle bundle = new Bundle();
                    bundle.putInt("adsCount", adsCount);
                    broadcaster.send("SkatServiceState", 2, bundle, true);
                }

                // BONUSACCOUNT merges the bonus balance into the user record.
                if (command.is("BONUSACCOUNT")) {
                    double amount = Double.parseDouble((String) command.getArgs().get(0));

                    JSONObject userObject = new JSONObject();

                    try {
                        userObject.put(User.BONUS_BALANCE, amount);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    applyUserData(userObject);
                }

                // UPDRESORD edits the active order; with none it returns unforwarded. Layout: 4
                // source street, 5 client name, 6 comment, 7-8 source lon and lat, 9-10
                // destination lon and lat, 11 description, 12 destination street, 13-14 region
                // names, 15-16 place markups, 17 order markup, 18 extras.
                if (command.is("UPDRESORD")) {
                    if (!hasActiveOrder())
                        return;

                    Logger.debug("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 "
                            + command.getArgs().get(0));
                    orderUpdatePending = true;

                    Order order;
                    synchronized (orderState) {
                        order = orderState.order;
                        order.setFromServer(true);

                        if (command.getArgs().size() > 5 && order.hasClient()) {
                            order.getClient().setName((String) command.getArgs().get(5));
                        }

                        if (command.getArgs().size() > 6) {
                            order.setComment((String) command.getArgs().get(6));
                        }

                        // Only places the order already has are edited; missing ones are not
                        // created.
                        if (order.hasSource()) {
                            Place from = order.getSource();

                            if (command.getArgs().size() > 7) {
                                from.setLongitude(Double.parseDouble((String) command.getArgs().get(7)));
                            }

                            if (command.getArgs().size() > 8) {
                                from.setLatitude(Double.parseDouble((String) command.getArgs().get(8)));
                            }

                            if (command.getArgs().size() > 4) {
                                from.setStreet((String) command.getArgs().get(4));
                            }

                            if (command.getArgs().size() > 13) {
                                from.setRegionName((String) command.getArgs().get(13));
                            }

                            if (command.getArgs().size() > 15) {
                                if (((String) command.getArgs().get(15)).endsWith("%")) {
                                    from.setMarkupPercent(new BigDecimal(((String) command.getArgs().get(15))
                                            .substring(0, ((String) command.getArgs().get(15)).length() - 1)));
                                } else {
                                    from.setMarkupFixed(new BigDecimal((String) command.getArgs().get(15)));
                                }
                            }
                        }

                        if (order.hasDestination()) {
                            Place to = order.getDestination();

                            try {
                                if (command.getArgs().size() > 9)
                                    to.setLongitude(Double.parseDouble((String) command.getArgs().get(9)));

                                if (command.getArgs().size() > 10)
                                    to.setLatitude(Double.parseDouble((String) command.getArgs().get(10)));
                            } catch (NumberFormatException e) {
                                Logger.exception("SkatService", e);
                            }

                            if (command.getArgs().size() > 12)
                                to.setStreet((String) command.getArgs().get(12));

                            if (command.getArgs().size() > 14) {
                                to.setRegionName((String) command.getArgs().get(14));
                            }

                            if (command.getArgs().size() > 16) {
                                if (((String) command.getArgs().get(16)).endsWith("%")) {
                                    to.setMarkupPercent(new BigDecimal(((String) command.getArgs().get(16))
                                            .substring(0, ((String) command.getArgs().get(16)).length() - 1)));
                                } else {
                                    to.setMarkupFixed(new BigDecimal((String) command.getArgs().get(16)));
                                }
                            }
                        }

                        if (command.getArgs().size() > 11)
                            order.setDescription((String) command.getArgs().get(11));

                        if (command.getArgs().size() > 17) {
                            if (((String) command.getArgs().get(17)).endsWith("%")) {
                                order.setMarkupInPercent(true);
                                order.setMarkup(new BigDecimal(((String) command.getArgs().get(17))
                                        .substring(0, ((String) command.getArgs().get(17)).length() - 1)));
                            } else {
                                order.setMarkupInPercent(false);
                                order.setMarkup(new BigDecimal((String) command.getArgs().get(17)));
                            }
                        }

                        if (command.getArgs().size() > 18) {
                            try {
                                JSONArray extrasJSON = new JSONArray((String) command.getArgs().get(18));
                                // Cleared only after the JSON parses, so a malformed list keeps
                                // the current extras.
                                order.clearExtras();

                                for (int idx = 0; idx < extrasJSON.length(); idx++) {
                                    JSONObject extra = extrasJSON.getJSONObject(idx);
                                    OrderExtra orderExtra = new OrderExtra(extra);

                                    if (orderExtra.getRateId() != null
                                            && orderExtra.getRate() == null) {
                                        orderExtra.setRate(taximeter.findRate(orderExtra.getRateId()));
                                    }

                                    order.addExtra(orderExtra);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    updateOrder(order);
                }

                // CFRMRESORD asks to confirm a pre-order: status 52 is stored and announced, then
                // the order is offered again in mode 4.
                if (command.is("CFRMRESORD")) {
                    int regId = Integer.parseInt((String) command.getArgs().get(0));
                    Logger.debug("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 "
                            + regId);

                    Order order = database.orders.findOrderById(regId);

                    order.setFromServer(true);

                    soundPlayer.play("sound:preorder:confirm");

                    order.setStatus(52);

                    database.orders.updateOrder(order);
                    updateOrder(order);
                    scheduleReminder(order, 4);
                }

                // An offered preliminary order gets status 50 and an empty rate that holds only
                // the rate id. Name and comment are read only when both index 6 and index 7 exist.
                if (command.is("RO")) {
                    Order order = new Order();
                    order.setFromServer(true);
                    order.setPreliminary(true);
                    order.setStatus(50);

                    String name = "";
                    String comment = "";

                    // RO layout: 0 id, 1 time, 3 rate id, 4 source street, 5 destination street, 6
                    // name, 7 comment, 8-10 priority value, name and description.
                    Integer regId = Integer.valueOf((String) command.getArgs().get(0));
                    String orderTime = (String) command.getArgs().get(1);
                    String rateId = (String) command.getArgs().get(3);
                    String fromAddress = (String) command.getArgs().get(4);

                    Place from = new Place();
                    from.setStreet(fromAddress);

                    order.setSource(from);

                    if (command.getArgs().size() > 5) {
                        String toAddress = (String) command.getArgs().get(5);

                        Place to = new Place();
                        to.setStreet(toAddress);

                        order.setDestination(to);
                    }

                    if (command.getArgs().size() > 7) {
                        name = (String) command.getArgs().get(6);
                        comment = (String) command.getArgs().get(7);
                    }

                    // Priority is read only when exactly 11 arguments arrive.
                    if (command.getArgs().size() == 11) {
                        PriorityLevel priority = new PriorityLevel();

                        priority.setValue(Double.parseDouble((String) command.getArgs().get(8)));
                        priority.setName((String) command.getArgs().get(9));
                        priority.setDescription((String) command.getArgs().get(10));

                        order.setPriorityLevel(priority);
                    }

                    order.setId(regId);
                    order.setComment(comment);
                    order.setRate(new Rate());
                    order.setRateId(rateId);

                    Client client = new Client();
                    client.setName(name);

                    order.setClient(client);
                    order.setOrderTime(orderTime);

                    updateOrder(order);

                    onPreliminaryOrderReceived();
                }

                // RESORD is an accepted pre-order with status 53; an empty or "null" id returns.
                // Layout: 1 time, 3 rate id, 4 source street, 5 name, 6 comment, 7-8 source lon
                // and lat, 9-10 destination lon and lat, 11 description, 12 destination street,
                // 13-14 region names, 15-16 place markups, 17 order markup, 18 extras.
                if (command.is("RESORD")) {

                    String orderId = command.getArgs() != null ? (String) command.getArgs().get(0) : null;

                    if (StringUtils.isEmpty(orderId) || "null".equals(orderId)) return;

                    Integer regId = Integer.valueOf(orderId);

                    Order oldOrder = new Order((OrderRecord) database.orders.get(regId));

                    if (!oldOrder.isFinished()) {
                        oldOrder.isAccepted();
                    }

                    Order order = new Order();
                    order.setFromServer(true);
                    order.setAccepted(true);
                    order.setPreliminary(true);

                    order.setStatus(53);

                    Client client = new Client();
                    Place from = new Place();
                    Place to = new Place();

                    String name = "";
                    String comment = "";
                    final String orderTime = (String) command.getArgs().get(1);
                    String rateId = (String) command.getArgs().get(3);
                    String source = (String) command.getArgs().get(4);

                    if (command.getArgs().size() > 5) {
                        name = (String) command.getArgs().get(5);
                    }

                    if (command.getArgs().size() > 6) {
                        comment = (String) command.getArgs().get(6);
                    }

                    Double srcLongitude = null;
                    Double srcLatitude = null;
                    // A bad number stops parsing this pair and only latitude is reset, so "12.5"
                    // and "x" leave longitude 12.5 and latitude null.
                    try {
                        srcLongitude = command.getArgs().size() > 7
                                ? Double.valueOf(Double.parseDouble((String) command.getArgs().get(7))) : null;
                        srcLatitude = command.getArgs().size() > 8
                                ? Double.valueOf(Double.parseDouble((String) command.getArgs().get(8))) : null;
                    } catch (NumberFormatException e) {
                        srcLatitude = null;
                        Logger.warn("skat", "Unable to read src coordinates from command");
                    }

                    Double dstLongitude = null;
                    Double dstLatitude = null;
                    try {
                        dstLongitude = command.getArgs().size() > 9
                                ? Double.valueOf(Double.parseDouble((String) command.getArgs().get(9))) : null;
                        dstLatitude = command.getArgs().size() > 10
                                ? Double.valueOf(Double.parseDouble((String) command.getArgs().get(10))) : null;
                    } catch (NumberFormatException e) {
                        dstLatitude = null;
                        Logger.warn("skat", "Unable to read dst coordinates from command");
                    }

                    order.setId(regId);
                    order.setComment(comment);
                    // Rate looked up by id among the loaded rates, else an empty Rate.
                    Rate rate = taximeter.findRate(rateId);
                    order.setRate(rate == null ? new Rate() : rate);
                    order.setRateId(rateId);

                    client.setName(name);
                    from.setStreet(source);
                    from.setLongitude(srcLongitude);
                    from.setLatitude(srcLatitude);

                    if (command.getArgs().size() > 13) {
                        from.setRegionName((String) command.getArgs().get(13));
                    }

                    if (command.getArgs().size() > 15 && !StringUtils.isEmpty((String) command.getArgs().get(15))) {
                        if (((String) command.getArgs().get(15)).endsWith("%")) {
                            from.setMarkupPercent(new BigDecimal(((String) command.getArgs().get(15))
                                    .substring(0, ((String) command.getArgs().get(15)).length() - 1)));
                        } else {
                            from.setMarkupFixed(new BigDecimal((String) command.getArgs().get(15)));
                        }
                    }

                    order.setClient(client);
                    order.setSource(from);

                    if (command.getArgs().size() > 11) {
                        order.setDescription((String) command.getArgs().get(11));
                    }

                    if (command.getArgs().size() > 12) {
                        to.setStreet((String) command.getArgs().get(12));
                    }

                    if (command.getArgs().size() > 14)
                        to.setRegionName((String) command.getArgs().get(14));

                    if (command.getArgs().size() > 16 && !StringUtils.isEmpty((String) command.getArgs().get(16))) {
                        if (((String) command.getArgs().get(16)).endsWith("%")) {
                            to.setMarkupPercent(new BigDecimal(((String) command.getArgs().get(16))
                                    .substring(0, ((String) command.getArgs().get(16)).length() - 1)));
                        } else {
                            to.setMarkupFixed(new BigDecimal((String) command.getArgs().get(16)));
                        }
                    }

                    to.setLongitude(dstLongitude);
                    to.setLatitude(dstLatitude);
                    order.setDestination(to);

                    if (command.getArgs().size() > 17 && !StringUtils.isEmpty((String) command.getArgs().get(17))) {
                        if (((String) command.getArgs().get(17)).endsWith("%")) {
                            order.setMarkupInPercent(true);
                            order.setMarkup(new BigDecimal(((String) command.getArgs().get(17))
                                    .substring(0, ((String) command.getArgs().get(17)).length() - 1)));
                        } else {
                            order.setMarkupInPercent(false);
                            order.setMarkup(new BigDecimal((String) command.getArgs().get(17)));
                        }
                    }

                    if (command.getArgs().size() > 18) {
                        try {
                            JSONArray extrasJSON = new JSONArray((String) command.getArgs().get(18));

                            for (int idx = 0; idx < extrasJSON.length(); idx++) {
                                JSONObject extra = extrasJSON.getJSONObject(idx);
                                OrderExtra orderExtra = new OrderExtra(extra);

                                if (orderExtra.getRateId() != null
                                        && orderExtra.getRate() == null) {
                                    orderExtra.setRate(taximeter.findRate(orderExtra.getRateId()));
                                }

                                order.addExtra(orderExtra);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    order.setOrderTime(orderTime);

                    Logger.debug("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 "
                            + regId);

                    // newRoSound plays for each RESORD, while RO plays roSound.
                    soundPlayer.play("newRoSound");

                    setRequestedDispatchMode(order);
                    updateOrder(order);
                    reloadOrders();
                }

                if (command.is("RTS")) {
                    // Тарифы сохраняются в зашифрованный файл
                    OutputStream os = null;
                    try {
                        try {
                            // The first argument is kept in tariffName and is also written as the
                            // first line of the file. The inner catch only lets the write go on
                            // when there are no arguments.
                            tariffName = (String) command.getArgs().get(0);
                        } catch (Exception e) {
                        }

                        // The rates file is written through a cipher stream from PasswordCrypto;
                        // each argument becomes one line, and MODE_PRIVATE replaces the old file.
                        PasswordCrypto.init();
                        os = new BufferedOutputStream(
                                new CipherOutputStream(
                                        openFileOutput("rates", MODE_PRIVATE),
                                        PasswordCrypto.getCipher())
                        );

                        for (int i = 0; i < command.getArgs().size(); i++) {
                            String line = String.format("%s\n", command.getArgs().get(i));
                            os.write(line.getBytes("UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (os != null)
                            try {
                                os.close();
                            } catch (Exception ex) {
                            }
                    }

                    // Rates are reloaded only after the file is closed, so the taximeter reads
                    // complete content. showDataSynced is posted through handler so listeners run
                    // on that handler's thread.
                    taximeter.reloadRates();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SkatService.showDataSynced(SkatService.this);
                        }
                    });
                }

                // RATEREGIONS rewrites the "rateregions" file and writes "none" when there are no
                // arguments or a single empty one; [""] therefore gives "none" followed by an
                // empty line.
                if (command.is("RATEREGIONS")) {
                    Logger.debug("skat", "recive rateregions^ " + command.getArgs().size());
                    OutputStream os = null;

                    try {
                        os = new BufferedOutputStream(openFileOutput("rateregions", MODE_PRIVATE));

                        if (command.getArgs().size() == 0) {
                            Logger.debug("skat",
                                    "\u041f\u0438\u0448\u0435\u043c \u043f\u0443\u0441\u0442\u043e\u0439 \u0444\u0430\u0439\u043b \u0432 rateregions");
                            os.write("none".getBytes("UTF-8"));
                        }

                        if (command.getArgs().size() == 1 && ((String) command.getArgs().get(0)).equals("")) {
                            Logger.debug("skat",
                                    "\u041f\u0438\u0448\u0435\u043c \u043f\u0443\u0441\u0442\u043e\u0439 \u0444\u0430\u0439\u043b \u0432 rateregions");
                            os.write("none".getBytes("UTF-8"));
                        }

                        for (int i = 0; i < command.getArgs().size(); i++) {
                            Logger.debug("skat", "rateregion write line '" + command.getArgs().get(i) + "'");

                            String line = String.format("%s\n", command.getArgs().get(i));
                            os.write(line.getBytes("UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (os != null)
                            try {
                                os.close();
                            } catch (Exception ex) {
                            }
                    }
                }

                // UNBAN clears the reasons without the ban notification, then shows the unblocked
                // notice.
                if (command.is("UNBAN")) {
                    updateBans(null, null);
                    banned = false;

                    showNotification(101, getString(R.string.unblocked_success));
                }

                // SETTINGS: cabinet_enabled is removed first, so it stays absent unless this
                // packet sets it again.
                if (command.is("SETTINGS")) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.remove("cabinet_enabled");
                    try {
                        for (String p : (List<String>) command.getArgs()) {
                            try {
                                // Each entry is "key=value". Splitting on every '=' keeps only the
                                // text between the first and second '=', so "k=a=b" stores "a". An
                                // entry without '=' fails on keyValue[1], is logged, and is
                                // skipped.
                                String[] keyValue = p.split("=");

                                Logger.debug("SkatService", String.format("Setting update: %s (%s,%s)", p, keyValue[0], keyValue[1]));

                                // Флаги сохраняются как логические значения
                                if (Arrays.asList(SkatService.getSyncedKeys(SkatService.this)).contains(keyValue[0])) {
                                    edit.putBoolean(keyValue[0], keyValue[1].equals("1"));
                                    continue;
                                }

                                edit.putString(keyValue[0], keyValue[1]);
                            } catch (Exception e) {
                                Logger.debug("SkatService", "Settings parse error " + p + ": " + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // commit is synchronous, so the preference reads right after see the new
                    // values.
                    edit.commit();
                    newResordProtocol = preferences.getString("new_resord_protocol", "0").equals("1");

                    if (SkatService.getGpsTimer(SkatService.this) != null) {
                        SkatService.getGpsTimer(SkatService.this).cancel();
                        SkatService.getGpsTimer(SkatService.this).purge();
                    }

                    // Перезапускаем таймер с новым интервалом
                    int interval = Integer.parseInt(preferences.getString("gps_interval", "30")) * 1000;
                    // gps_interval is in seconds, so "15" schedules GpsTrackTask every 15000 ms,
                    // with the first run after one interval.
                    SkatService.setGpsTimer(SkatService.this, new Timer());
                    SkatService.getGpsTimer(SkatService.this).schedule(new GpsTrackTask(), interval, interval);

                    taximeter.applySettings();

                    for (ServiceStateCallback callback : (ArrayList<ServiceStateCallback>) orderListeners.getBroadcastItems()) {
                        try {
                            callback.onSettingsUpdated();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    orderListeners.finishBroadcast();
                }

                if (command.is("DORD")) {
                    // Сервер присвоил самостоятельному заказу регистрационный номер
                    queueSize = null;
                    queuePosition = null;

                    synchronized (orderState) {
                        if (hasActiveOrder()) {

                            // The local id is swapped for the server's in storage and in state,
                            // and listeners get both ids; without an active order nothing changes.
                            Integer oldId = orderState.order.getId();
                            int regId = Integer.parseInt((String) command.getArgs().get(0));

                            Order order = database.orders.changeOrderId(oldId, regId);
                            order.setFromServer(true);

                            orderState.setRegId(regId);
                            orderState.setRegistered(true);
                            orderState.save();

                            database.orders.updateOrder(order);

                            for (OrderDispatcherListener callback : (ArrayList<OrderDispatcherListener>) orderIdCallbacks.getBroadcastItems()) {
                                try {
                                    callback.onOrderIdChanged(oldId, regId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            orderIdCallbacks.finishBroadcast();
                        }
                    }
                }

                if (command.is("DORDSOK")) {
                    Logger.debug("skat",
                            "\u0421\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u044b \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435");

                    database.orders.clearUnregistered();
                }

                if (command.is("USR_JSON")) {
                    String userData = (String) command.getArgs().get(0);

                    try {
                        applyUserData(new JSONObject(userData));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Старая версия пакета с информацией о пользователе
                if (command.is("USR_CODE")) {
                    // Layout: 0 code, 1 city id, 2 service id, optional 3 driver id. A bad number
                    // leaves that id and the later ones null.
                    String code = (String) command.getArgs().get(0);
                    Integer cityId = null;
                    Integer serviceId = null;
                    Integer driverId = null;

                    try {
                        cityId = Integer.parseInt((String) command.getArgs().get(1));
                        serviceId = Integer.parseInt((String) command.getArgs().get(2));

                        if (command.getArgs().size() > 3) {
                            driverId = Integer.parseInt((String) command.getArgs().get(3));
                        }
                    } catch (NumberFormatException e) {
                        Logger.exception("SkatService", e);
                    }

                    User user = new User(code, cityId, serviceId, driverId);

                    applyUserData(user.toJson());

                    // Crashlytics gets the raw strings, even when they failed to parse.
                    FirebaseCrashlytics.getInstance().setUserId((String) command.getArgs().get(0));
                    FirebaseCrashlytics.getInstance().setCustomKey("code", (String) command.getArgs().get(0));
                    FirebaseCrashlytics.getInstance().setCustomKey("city_id", (String) command.getArgs().get(1));
                    FirebaseCrashlytics.getInstance().setCustomKey("service_id", (String) command.getArgs().get(2));
                }

                // ORDERCHECK: argument 0 is the request id, and "OK" in argument 1 means
                // registered, with the message in 2 and optional check data in 3, falling back to
                // the taximeter's.
                if (command.is("ORDERCHECK")) {
                    int requestId = Integer.parseInt((String) command.getArgs().get(0));
                    String value = (String) command.getArgs().get(1);

                    for (OrderCheckCallback callback : (ArrayList<OrderCheckCallback>) checkCallbacks.getBroadcastItems()) {
                        try {
                            if (value.equals("OK")) {
                                String message = (String) command.getArgs().get(2);
                                String checkData = command.getArgs().size() > 3 ? (String) command.getArgs().get(3) : null;

                                if (StringUtils.isEmpty(checkData))
                                    checkData = taximeter.getCheckData(true);

                                callback.onCheckRegistered(requestId, message, checkData);

                                // checkDialog is told inside the loop, so it hears once per
                                // callback and not at all when none is registered.
                                if (checkDialog != null)
                                    checkDialog.onCheckResult(true);
                            } else {
                                callback.onCheckFailed(requestId, (String) command.getArgs().get(2), taximeter.getCheckData(true));

                                showToast(getString(R.string.check_register_fail), true);

                                if (checkDialog != null)
                                    checkDialog.onCheckResult(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    checkCallbacks.finishBroadcast();
                }

                // Блок получения списков новостей и рекламных статей
                if (command.is("ADSLIST")) {
                    List<Article> articles = new ArrayList<>();

                    try {
                        // Arguments are joined with ';' so a JSON payload spread over several
                        // arguments parses as one text.
                        JSONArray articlesList = new JSONArray(StringUtils.join(command.getArgs(), ";"));

                        for (int i = 0; i < articlesList.length(); i++) {
                            JSONObject articleItem = articlesList.getJSONObject(i);

                            // create_date in seconds becomes milliseconds by appending three
                            // zeros, e.g. "1234" gives "1234000"; a null date gives "0".
                            String timestamp = articleItem.isNull("create_date") ? "0" : articleItem.getString("create_date") + "000";
                            int priority = articleItem.isNull("priority") ? 0 : articleItem.getInt("priority");

                            articles.add(new Article(
                                    Integer.valueOf(articleItem.getInt("id")),
                                    articleItem.getString("title"),
                                    timestamp,
                                    priority));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A parse failure still syncs whatever was read before it.
                    syncArticles(articles);
                }

                if (command.is("ADSITEM")) {
                    String articleData = StringUtils.join(command.getArgs(), ";");

                    try {
                        JSONObject articleItem = new JSONObject(articleData);

                        Integer id = articleItem.getInt("id");
                        String timestamp = articleItem.isNull("create_date") ? "0" : articleItem.getString("create_date") + "000";
                        int priority = articleItem.isNull("priority") ? 0 : articleItem.getInt("priority");

                        Article article = new Article(id, articleItem.getString("title"), timestamp, priority);
                        article.setText(articleItem.getString("content"));

                        updateArticle(article);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // FAIL carries a message in argument 1, OK reports success, and any other value
                // notifies no one.
                if (command.is("PROMISEDPAYMENT")) {
                    String value = (String) command.getArgs().get(0);

                    if ("FAIL".equals(value)) {
                        String message = (String) command.getArgs().get(1);

                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentCallbacks.getBroadcastItems()) {
                            try {
                                callback.onPromisedPaymentFailed(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        promisedPaymentCallbacks.finishBroadcast();

                    } else if ("OK".equals(value)) {
                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentCallbacks.getBroadcastItems()) {
                            try {
                                callback.onPromisedPaymentSucceeded();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        promisedPaymentCallbacks.finishBroadcast();
                    }
                }

                // Anything but "OK" in argument 0 is a denial with a message. Otherwise: 1
                // balance, 2 amount, 3 "True" for promised, 4 fee, 5 blocked, 6 has orders, and 7,
                // when present, replaces the amount and sets hasPaymentAmount.
                if (command.is("PROMISEDPAYMENTALLOWED")) {
                    if (!"OK".equals(command.getArgs().get(0))) {
                        String message = (String) command.getArgs().get(1);

                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentCallbacks.getBroadcastItems()) {
                            try {
                                callback.onPromisedPaymentDenied(message);
                            } catch (RemoteException e) {
                            }
                        }

                    } else {
                        double balance = Double.parseDouble((String) command.getArgs().get(1));
                        double paymentAmount = Double.parseDouble((String) command.getArgs().get(2));
                        boolean hasPaymentAmount = command.getArgs().size() > 7;

                        if (hasPaymentAmount) {
                            paymentAmount = Double.parseDouble((String) command.getArgs().get(7));
                        }

                        boolean isPromised = command.getArgs().size() > 3 && "True".equals(command.getArgs().get(3));

                        // fee stays 0.0 unless the payment is promised.
                        if (isPromised) {
                            fee = Double.parseDouble((String) command.getArgs().get(4));
                        }

                        boolean isBlocked = "True".equals(command.getArgs().get(5));
                        boolean hasOrders = "True".equals(command.getArgs().get(6));

                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentCallbacks.getBroadcastItems()) {
                            try {
                                callback.onPromisedPaymentAllowed(balance, paymentAmount, hasPaymentAmount, isPromised, fee, isBlocked, hasOrders);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Closes the broadcast opened in whichever branch ran.
                    promisedPaymentCallbacks.finishBroadcast();
                }

                // Пересылаем команду подписанным клиентам
                try {
                    // callbacks is a RemoteCallbackList, which throws IllegalStateException
                    // from beginBroadcast while another broadcast is still open. This call closes
                    // any broadcast left open by an earlier pass. When none is open,
                    // finishBroadcast throws and the empty catch absorbs it.
                    callbacks.finishBroadcast();
                } catch (Exception ex) {
                }

                int count;
                try {
                    // beginBroadcast returns the number of live callbacks; if it throws, the
                    // command is not forwarded.
                    count = callbacks.beginBroadcast();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // A NullPointerException or RemoteException from one callback is logged and the
                // loop goes on to the next.
                for (int i = 0; i < count; i++) {
                    try {
                        ((SkatCommandCallback) callbacks.getBroadcastItem(i)).onCommand(command);
                    } catch (NullPointerException | RemoteException e) {
                        SkatService.logInfoFor(SkatService.this, "mCommandCallbacks RemoteException: " + e.getMessage());
                    }
                }

                try {
                    callbacks.finishBroadcast();
                } catch (Exception ex) {
                }
            }

            @Override
            public void onCommand(SkatCommand command) {
                // Any exception from a handler is logged here, so one bad packet leaves the
                // listener in place; commands that fail this way are not forwarded.
                try {
                    handleCommand(command);
                } catch (Exception e) {
                    Logger.exception("SkatService", e);
                }
            }
        };

        // Replaces any listener set before, so a second call keeps only the newer one.
        connection.setConnectionListener(listener);
    }

    /**
     * In button mode, autoreg_button_mode "1", an activated autoregistration is switched off; POS
     * calls this, so activation lasts until the next queue position.
     */
    private void disableAutoregButtonMode() {
        boolean oldMode = preferences.getString("autoreg_button_mode", "0").equals("1");
        boolean enabled = preferences.getBoolean("autoreg_activated", false);
        if (oldMode && enabled) {
            Logger.info("skat", "Autoreg button mode is activated - disable autoregistry");
            preferences.edit().putBoolean("autoreg_activated", false).apply();
        }
    }

    private void startTimers() {
        // Installs the connection's error listener, whose callbacks drive the reconnect loop.
        final ErrorListener listener = new ErrorListener() {
            @Override
            public void onError(Exception e) {
                Logger.error("SkatService", "Ошибка при подключении: " + e.toString());
                // All state changes run on handler's thread. A connection error always schedules a
                // reconnect after reconnectDelaySec seconds, and connect sets connectionRequired
                // again.
                final Runnable onErrorEvent = new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("skat", "Соединение закрыто с ошибкой");
                        queueSize = null;
                        queuePosition = null;
                        soundPlayer.play("disconnectSound");
                        setState(0);
                        // An error before the first BLNC still ends the ready wait, so screens
                        // waiting for state 12 can continue.
                        if (!ready) {
                            ready = true;
                            broadcaster.send("SkatServiceState", 12, null, true);
                        }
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
                // Queue data and state are reset on handler's thread, while the reconnect decision
                // below runs on the caller's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        queueSize = null;
                        queuePosition = null;
                        soundPlayer.play("disconnectSound");
                        setState(0);
                    }
                });

                // Reconnect is scheduled only while `connectionRequired` is set; otherwise the connection stays
                // down.
                if (!connectionRequired.get()) {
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
        // Kept in preferenceListener; only the server, port, login and password keys reset the
        // session.
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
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
                    // The old session id and user are dropped; applyUserData(null) clears
                    // currentUser, removes the stored user and broadcasts state 9.
                    preferences.edit().putString("sid", "").apply();
                    applyUserData(null);
                    SkatClient current = connection;
                    if (current == null) {
                        return;
                    }
                    // reloadConfig false means the new settings are not enough to connect, and a
                    // toast says so.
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
                    LocaleHelper.refreshLocale(SkatService.this);
                }
                if (key.equals("location_address")) {
                    // A non-null address is copied into LocationCache under "location".
                    String str = preferences.getString("location_address", null);
                    if (str != null) {
                        LocationCache.put("location", str);
                    }
                }
            }
        });
    }

    private void onConnectionFailed(String message) {
        // Runs on handler's thread through postMessage. Marks the connection down and sets state
        // 1; while a connection is still wanted it sets the wake-up alarm and a delayed retry,
        // otherwise the alarm is cancelled.
        logStatus("connectionFailed: " + message);

        connected.set(false);
        setState(1);
        if (connectionRequired.get()) {
            AlarmHelper.schedule(SkatService.this);
            if (connectionRequired.get()) {
                logStatus("connectionFailed(): registering reconnect in " + reconnectDelaySec + "s");
            } else {
                logStatus("connectionFailed(): reconnection is not needed");
            }
            // The retry skips itself when connectionRequired was cleared or a connection came up
            // in the meantime.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!connectionRequired.get()) {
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
     * If SkatClientImpl throws a NullPointerException, `connection` keeps its previous value, which is
     * null on first creation.
     */
    private void createConnection() {
        try {
            connection = new SkatClientImpl(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * onCreate calls this before onBind can be served.
     */
    private void createCallbackHandler() {
        callbackHandler = new CallbackHandler(this);
    }

    /**
     * Called with 0 in onCreate after broadcaster exists. A rise, e.g. 2 to 3, plays roSound, then
     * listeners and state 6 both get the count.
     */
    private void notifyPreOrdersCount(int count) {
        if (count > lastIndex) {
            soundPlayer.play("roSound");
        }
        lastIndex = count;

        for (StatusCallback listener : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
            try {
                listener.onPreOrderCount(lastIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();

        Bundle bundle = new Bundle();
        bundle.putInt("preOrdersCount", lastIndex);
        broadcaster.send("SkatServiceState", 6, bundle, true);
    }

    boolean notifyOrderAccepted(Order orderId, int orderState, long timestamp) {
        // Returns true when at least one listener took the call without throwing; requestOrder
        // queues the order as pending only when none did.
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
        // Offers an order on the side while another runs. removePendingOrder and pollPendingOrder
        // call it with null and 0 when a mode-2 entry leaves the queue, and no speech is queued
        // then.
        boolean notified = false;

        for (StatusCallback listener : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
            try {
                listener.onSideOrderOffered(order, timestamp);
                notified = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();

        // Speech is queued, and the text is spoken once the sound finishes.
        if (order != null && notified) {
            final String text = order.getSpeechText(this);
            speechPrompter.enqueue(text);
            soundPlayer.playWithCallback("sound:order:next", () -> speakText(text));
        }

        return notified;
    }

    private void speakNow(String message) {
        speechPrompter.speak(message);
    }

    private void speakText(String message) {
        speechPrompter.speak(message);
    }

    // Each line of the regions file holds "id,value".
    private boolean readRegionsFile() {
        // Callers read regions under the same lock, so they never see it half-rebuilt by this
        // method.
        synchronized (regions) {
            // Cleared first, so a missing or unreadable file leaves the map empty or partly
            // filled.
            regions.clear();
            BufferedReader inputReader = null;
            try {
                inputReader = new BufferedReader(new InputStreamReader(
                        openFileInput("regions"), "UTF-8"));
                String line;
                while ((line = inputReader.readLine()) != null) {
                    // e.g. "5,Center" maps 5 to Center; fields after the second comma are ignored,
                    // and a line without a comma aborts reading.
                    String[] entry = line.split(",");
                    regions.put(Integer.parseInt(entry[0]), new RegionInfo(entry[1]));
                }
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
                        // A return in finally overrides the earlier true, so a close failure
                        // reports false even after every line was read.
                        return false;
                    }
                }
            }
            return false;
        }
    }

	private void showDataSynced() {
        // One toast is made lazily with the base context and reused for each sync notice.
        if (toast == null) {
            toast = Toast.makeText(getBaseContext(), R.string.data_synced, Toast.LENGTH_SHORT);
        }
		toast.show();
	}

    private void notifyLocationStatus() {
        // Two managers with different callback interfaces get the same GPS state: isActive plus
        // used and visible satellite counts.
        for (StatusCallback listener : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
            try {
                listener.onGpsState(isActive(), satellitesUsed, satellitesInView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();
        for (StatusListener listener : (ArrayList<StatusListener>) balanceListeners.getBroadcastItems()) {
            try {
                listener.onLocationStatus(isActive(), satellitesUsed, satellitesInView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        balanceListeners.finishBroadcast();
    }

    /**
     * Static accessors like this one and the setters below let the anonymous and inner classes
     * reach private fields; each reads or writes one field.
     */
    static Map getBanReasons(SkatService service) {
        return service.banReasons;
    }

    static String[] getSyncedKeys(SkatService service) {
        return service.settingKeys;
    }

    static String getExtrasJson(SkatService service) {
        return service.extrasJson;
    }

    static Location getNetworkLocation(SkatService service) {
        return service.networkLocation;
    }

    static SkatServiceBinder.Stub getCallbackHandler(SkatService service) {
        return service.callbackHandler;
    }

    static AtomicBoolean getConnected(SkatService service) {
        return service.connected;
    }

    static int getReconnectDelay(SkatService service) {
        return service.reconnectDelaySec;
    }

    static List getRegionPolygons(SkatService service) {
        return service.regionPolygons;
    }

    static Timer getGpsTimer(SkatService service) {
        return service.gpsTimer;
    }

    static void setExtrasJson(SkatService service, String value) {
        service.extrasJson = value;
    }

    static void setConnectionThread(SkatService service, Thread thread) {
        service.connectionThread = thread;
    }

    static void setGpsTimer(SkatService service, Timer value) {
        service.gpsTimer = value;
    }

    static void setSessionOfferTerms(SkatService service, JSONObject json) {
        service.sessionOfferTerms = json;
    }

    static void setSessionOfferText(SkatService service, String value) {
        service.sessionOfferText = value;
    }

    static void setSessionOfferSum(SkatService service, Double cost) {
        service.sessionOfferSum = cost;
    }

    static void refreshAutoregMode(SkatService service) {
        service.disableAutoregButtonMode();
    }

    static void handleConnectionFailed(SkatService service, String message) throws RemoteException {
        service.onConnectionFailed(message);
    }

    static boolean loadRegions(SkatService service) {
        return service.readRegionsFile();
    }

    static void logInfoFor(SkatService service, String message) {
        service.logInfo(message);
    }

    private void logInfo(String message) {
        Logger.info("skat", message);
    }

    private void logStatus(String message) {
        Logger.info("skat", message);
    }

    /**
     * Returns the id sendCommand generated, or null when there is no connection.
     */
    public String sendCommandWithId(String cmd, String data) {
        return sendCommand(cmd, data, true);
    }
    public void clearSessionOffer() {
        // After this, notifySessionOffer returns without sending until the next
        // REQUEST_SESSION_INIT stores a text.
        sessionOfferText = null;
        sessionOfferSum = null;
        sessionOfferTerms = null;
    }

    public void checkWaitMode() {
        // Only at status 11 with an idle taximeter does this switch to status 7, report it with
        // the new orderStatus, e.g. $ORDST;120;7, save and start the taximeter.
        synchronized (this.orderState) {
            if (hasActiveOrder()) {
                Logger.log("skat", "Клиент не выходит. Заказ: " + this.orderState.order.getId() + " status: " + this.orderStatus);
                if (this.orderStatus == null) {
                    return;
                }
                if (this.taximeter.isRunning()) {
                    Logger.log("skat", "Таксометр уже запущен, игнорируем");
                    return;
                }
                if (this.orderStatus.intValue() == 11) {
                    Logger.log("skat", "Запускаем режим ожидания");
                    setOrderStatus(7);
                    this.orderState.order.setStatus(7);
                    sendMessage(String.format(Locale.ENGLISH, "$ORDST;%s;%s", new Object[]{this.orderState.order.getId(), this.orderStatus}));
                    this.orderState.save();
                    this.taximeter.start(this.orderState.order, true, true);
                    try {
                        notifyTaximeterStarted(this.orderState.order);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public String sendCommand(String cmd, String data, boolean withId) {
        // Returns null with no connection and "" when withId is false. The packet fields are id,
        // command name and data, sent with an empty leading name.
        if (this.connection == null) {
            return null;
        }
        String uid = withId ? this.requestIds.nextId(cmd) : "";
        List args = new ArrayList();
        args.add(uid);
        args.add(cmd);
        args.add(data);
        this.connection.sendCommand("", (String[]) args.toArray(new String[0]));
        return uid;
    }

    // Отправка сообщения на сервер
    public void sendMessage(String str) {
        // Reads the field once, so a concurrent disconnect cannot null it between the check and
        // the send; with no connection the packet is dropped.
        SkatClient client = this.connection;
        if (client != null) {
            client.sendPacket(str);
        }
    }

    public void setOrder(Order orderExtra) {
        // noReceipt false, so setActiveOrder acknowledges the order with $RCV.
        this.setActiveOrder(orderExtra, false);
    }


    // Помещение заказа в очередь ожидания
    public void addPendingOrder(Order order, int actionType, long timeout) {
        // The alarm is set under the same lock as the offer is stored, so a listener that takes
        // the offer in between finds its alarm and cancels it.
        synchronized (this.pendingOrders) {
            // A new offer for an id already queued replaces the old entry. Mode 2 is first offered
            // on the side and gets an alarm only if no listener took it; other modes always get an
            // alarm.
            this.pendingOrders.put(order.getId(), new PendingOrder(order, actionType, timeout));
            if (actionType == 2) {
                boolean timeoutSet = this.checkOrderTimeout(order, timeout);
                if (!timeoutSet) {
                    PendingOrderAlarm.schedule(this, order, timeout, actionType);
                }
            } else {
                PendingOrderAlarm.schedule(this, order, timeout, actionType);
            }
        }
    }

    public void checkAutoRegistration(boolean forceCheck) {
        // Runs only with a connection and no active order, and only when autoreg_required is "1"
        // or autoreg_enable is "1" with autoreg_activated set.
        if (this.connection != null && this.orderState.order == null) {
            boolean force = this.preferences.getString("autoreg_required", "0").equals("1");
            boolean autoEnable = this.preferences.getString("autoreg_enable", "0").equals("1");
            boolean autoActivated = this.preferences.getBoolean("autoreg_activated", false);
            if (force || autoEnable && autoActivated) {
                if (this.lastLocation == null) {
                    Logger.log("skat", "Проверка координат на вхождение в районы не будет произведена: нет координат");
                    return;
                }
                Date todayDate = new Date();
                long millis = 0;
                if (this.lastAutoregCheck != null) {
                    millis = todayDate.getTime() - this.lastAutoregCheck.getTime();
                }
                // e.g. a scan 45 seconds ago is skipped unless forced, one 61 seconds ago runs;
                // with no earlier scan millis stays 0, but the null check forces a run.
                long secondsSinceCheck = TimeUnit.MILLISECONDS.toSeconds(millis);
                if (forceCheck || this.lastAutoregCheck == null || secondsSinceCheck > ((long) this.autoregCheckIntervalSec)) {
                    Logger.log("skat", "Проверка координат на вхождение в районы");
                    synchronized (this.regionPolygons) {
                        if (this.regionPolygons != null) {
                            for (RegionPolygon regionPolygon : (List<RegionPolygon>) this.regionPolygons) {
                                // Each containing polygon except the one matching queuePosition
                                // sends $AUTOREG with latitude then longitude, the reverse of the
                                // $GPS order.
                                if (regionPolygon.contains(this.lastLocation.getLatitude(), this.lastLocation.getLongitude())) {
                                    Logger.log("skat", String.format("Есть вхождение в регион %s", new Object[]{regionPolygon.getId()}));
                                    if (this.queuePosition != null && this.queuePosition.equals(regionPolygon.getId())) {
                                        continue;
                                    }
                                    this.connection.sendPacket(String.format(Locale.ENGLISH, "$AUTOREG;%f;%f", new Object[]{Double.valueOf(this.lastLocation.getLatitude()), Double.valueOf(this.lastLocation.getLongitude())}));
                                }
                            }
                        }
                    }
                    // The time is stored even when nothing matched, so the next unforced scan
                    // waits a full interval.
                    this.lastAutoregCheck = todayDate;
                }
            }
        }
    }

    public void proposeProfile() {
        // Runs at most once per service, with profiles known and no active order; the first
        // profile from getSortedProfiles is offered when it has a score and is not already active.
        if (!this.profileProposed && this.profiles.size() != 0 && this.orderState.order == null) {
            List profiles = getSortedProfiles();
            if (profiles.size() > 0) {
                Profile profile = (Profile) profiles.get(0);

                if (profile.getScore() != null && !profile.getId().equals(this.activeProfileId)) {
                    Logger.log("skat", "Propose: " + profile.getScore().toString() + " " + profile.getName());
                    for (StatusCallback callback : (ArrayList<StatusCallback>) this.orderListeners.getBroadcastItems()) {
                        try {
                            // Set inside the loop, so with no registered listener it stays false
                            // and a later call tries again; a chosen profile without score, or
                            // already active, sets the flag without asking.
                            this.profileProposed = true;
                            callback.onProfileProposed(profile.getName(), profile.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    this.orderListeners.finishBroadcast();
                    return;
                }
                this.profileProposed = true;
            }
        }
    }

    public void notifyStatusListeners() {
        // Refreshes the foreground notification, then sends the counts and the next confirmed
        // order's address when that order differs from the active one.
        ServiceNotification.update(this);
        int activeOrderCount = getActiveOrderCount();
        int totalOrderCount = getTotalOrderCount();
        int preOrderCount = this.database.orders.getScheduledOrders().size();
        Order nextOrder;
        Place nextOrderPlace;
        String str;
        if (hasActiveOrder() && (nextOrder = this.database.orders.findNextConfirmedOrder()) != null
                && !nextOrder.getId().equals(this.orderState.getActiveOrderId()) && (nextOrderPlace = nextOrder.getPlace()) != null) {
            str = nextOrderPlace.formatAddress(this);
        } else {
            str = null;
        }
        for (StatusCallback callback : (ArrayList<StatusCallback>) this.orderListeners.getBroadcastItems()) {
            // total includes the active count, so visible is true exactly when an order is
            // running.
            boolean visible = activeOrderCount > 0 && totalOrderCount > 0;
            try {
                callback.onOrderCounts(totalOrderCount, preOrderCount, visible, str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.orderListeners.finishBroadcast();
    }

    public void showNotification(int kind, String text) {
        // Kind 100 gets the "1002" prefix and every other kind "1000"; makeId combines prefix and
        // kind into the notification id.
        int notificationId = NotificationFactory.makeId(100 == kind ? "1002" : "1000", kind);
        this.inAppNotifications.show(notificationId, NotificationFactory.create(this, notificationId, text));
    }

    public void notifyRateListeners(int lastState, Rate rate) {
        // statusListeners carries the rate callbacks.
        for (RateCallback callback : (ArrayList<RateCallback>) this.statusListeners.getBroadcastItems()) {
            try {
                callback.onRateChanged(lastState, rate);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        this.statusListeners.finishBroadcast();
    }

    public void fillOrderExtras(Order orderExtra) {
        // Only extras with a non-zero id and no global extra yet are filled; an unknown id leaves
        // null.
        if (orderExtra.hasExtras()) {
            for (OrderExtra extra : (List<OrderExtra>) orderExtra.getExtras()) {
                if (extra.getExtraId() != 0 && extra.getGlobalExtra() == null) {
                    extra.setGlobalExtra(getGlobalExtra(extra.getExtraId()));
                }
            }
        }
    }

    public void activateOrderById(int orderId) {
        // An id missing from storage is only logged.
        Order order = this.database.orders.findOrderById(orderId);
        if (order == null) {
            Logger.log("skat", "Предварительный заказ не найден в списке");
        } else {
            activateOrder(order);
        }
    }

    public void activateOrder(Order order) {
        Logger.log("skat", "Устанавливаем текущий предварительный заказ из активити: " + order.getId());
        // noReceipt true: an order picked from the stored list sends no $RCV.
        setActiveOrder(order, true);
    }

    public Order getRunningOrder() {
        // Statuses 1 and 5 count as not running, while an order without any status counts as
        // running.
        Order activeOrder = this.orderState.order;
        if (activeOrder == null) {
            return null;
        }
        int i = 0;
        if (activeOrder.getStatus() != null) {
            i = activeOrder.getStatus();
        }
        if (i == 5 || i == 1) {
            return null;
        }
        return activeOrder;
    }

    public int getActiveOrderCount() {
        return getRunningOrder() != null ? 1 : 0;
    }

    public void trackCurrentOrder() {
        sendTrack(this.orderState.order);
    }

    public void sendTrack(Order orderExtra) {
        // Fields: id, lon, lat, distance, speed, bearing, cost, wait, trip and idle times, mode;
        // nothing is sent without an order or a fix.
        if (orderExtra != null && this.lastLocation != null) {
            sendMessage(String.format(Locale.ENGLISH, "$TRACK;%s;%f;%f;%s;%f;%f;%f;%s;%s;%s;%s", new Object[]{orderExtra.getId(), Double.valueOf(this.lastLocation.getLongitude()), Double.valueOf(this.lastLocation.getLatitude()), Integer.valueOf(this.taximeter.getDistance()), Float.valueOf(this.lastLocation.getSpeed()), Float.valueOf(this.lastLocation.getBearing()), this.taximeter.getCost(), Integer.valueOf(this.taximeter.getWaitTime()), Integer.valueOf(this.taximeter.getTripTime()), Integer.valueOf(this.taximeter.getIdleTime()), Integer.valueOf(this.taximeter.getMode())}));
        }
    }

    public int getTotalOrderCount() {
        // The running order plus the pending stored orders.
        return getActiveOrderCount() + this.database.orders.getPendingOrders().size();
    }

    public void cancelNotification(int notificationId) {
        this.inAppNotifications.cancel(notificationId);
    }

    public PendingOrder removePendingOrder(Integer orderId) {
        // Checked without the lock as a fast exit. Inside, the alarm is cancelled even when the id
        // is absent, and removing a mode-2 entry withdraws the side offer.
        if (this.pendingOrders.isEmpty()) {
            return null;
        }
        PendingOrder order;
        synchronized (this.pendingOrders) {
            PendingOrderAlarm.cancel(this, orderId);
            if (!this.pendingOrders.containsKey(orderId)) {
                return null;
            }
            order = (PendingOrder) this.pendingOrders.remove(orderId);
            if (order != null && order.getMode() == 2) {
                checkOrderTimeout(null, 0L);
            }
        }
        return order;
    }

    public void unbindOrder(int orderId) {
        // Negative ids are ignored. The local row is deleted before the server answers; with no
        // connection sendRequest throws a NullPointerException, which is swallowed.
        if (orderId >= 0) {
            this.database.orders.removeById(orderId);
            try {
                sendRequest("UNBINDORD", String.valueOf(orderId), new RequestCallback() {
                    @Override
                    public void onResponse(String command, String error, List params) {
                        if (error == null) {
                            Context context = SkatService.this;
                            showToast(context.getString(su.zenlebex.client305_MVGroupTechnologics.R.string.order_status_completed), true);
                        }
                    }
                });
            } catch (NullPointerException e) {
                // нет подключения к серверу
            }
        }
    }

    public boolean isActiveOrderStarted() {
        boolean started;
        synchronized (this.orderState) {
            Order activeOrder = this.orderState.order;
            // Read under the lock so the order cannot change between the null check and isStarted.
            started = activeOrder != null && activeOrder.isStarted();
        }
        return started;
    }

    public void changeRate(Integer rateId) {
        // Nothing happens without an active order; otherwise the rate is saved first and then sent
        // as $CHRATE.
        synchronized (this.orderState) {
            if (hasActiveOrder()) {
                this.orderState.setRate(rateId);
                this.orderState.save();
                sendMessage(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", new Object[]{this.orderState.order.getId(), rateId}));
            }
        }
    }

    public void connect() throws RemoteException {
        // Only one connect thread runs at a time. connectIfNeeded runs on the new thread, a false
        // result or exception reaches onConnectionFailed through postMessage, and the finally lets
        // the next connect start.
        if (this.connectionThread != null) {
            Logger.log("skat", "Поток подключения уже запущен!");
            return;
        }
        this.connectionRequired.set(true);
        (this.connectionThread = new Thread() {
            @Override
            public void run() {
                Logger.log("skat", "run connection thread");
                try {
                    if (!SkatService.this.connection.connectIfNeeded()) {
                        SkatService.this.postMessage("Inconsistency in Skatable.doConnect()");
                    }
                } catch (Exception e) {
                    SkatService.logInfoFor(SkatService.this, "SkatException in doConnect(): " + e.getLocalizedMessage());
                    SkatService.this.postMessage(e.getLocalizedMessage());
                } finally {
                    SkatService.setConnectionThread(SkatService.this, null);
                }
            }
        }).start();
        // State 1 is set on the calling thread without waiting for the attempt.
        setState(1);
    }

    public void disconnect() {
        Logger.log("skat", "doDisconnect");
        // Cleared first, so disconnect callbacks and pending retries see that no reconnect is
        // wanted.
        this.connectionRequired.set(false);
        Thread thread = this.connectionThread;
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } finally {
                this.connectionThread = null;
            }
        }
        SkatClient client = this.connection;
        if (client != null) {
            client.disconnect();
        }
        Logger.log("skat", "skat disconnect success");
        // With connection null, sendMessage and sendCommand drop packets from here on.
        this.connection = null;
        ServiceNotification.remove(this);
        stopForeground(true);
    }

    public void sendRequest(String cmd, String data, RequestCallback callback) {
        // Dereferences connection directly; without a connection the caller gets a
        // NullPointerException.
        this.connection.sendQuoted(cmd, data, callback);
    }

    public void sendJsonRequest(String cmd, JSONObject data, RequestCallback callback) {
        this.connection.sendJson(cmd, data, callback);
    }

    public void broadcastState() {
        // A profile is looked up only for ids above 0, so 0 and -1 report no profile;
        // proposeProfile runs afterwards.
        boolean profileChangeEnabled = this.profiles.size() > 1;
        int profileId = this.activeProfileId;
        Profile profile;
        String profileName;
        if (profileId > 0) {
            profile = this.profilesById.get(profileId, null);
            profileName = profile != null ? profile.getName() : null;
        } else {
            profile = null;
            profileName = null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("profile", profile != null ? profile.toJson().toString() : null);
        bundle.putString("profileName", profileName);
        bundle.putBoolean("profileChangeEnabled", profileChangeEnabled);
        this.broadcaster.send("SkatServiceState", 3, bundle, true);
        proposeProfile();
    }

	public void setActiveOrder(Order order, boolean noReceipt)
	{
		Logger.info("skat", "Установка активного заказа");
		// null clears the order in state and returns, with no broadcast from here.
		if(order == null) {
			orderState.clearOrder();
			return;
		}
		// timeselect_timeout, default 15, becomes the confirmation timer's time left for
		// unconfirmed orders; a non-numeric value throws before anything else happens.
		int orderConfirmTimeout = Integer.parseInt(preferences.getString("timeselect_timeout", "15"));
		// An unconfirmed order is set to status 5 and persisted first, even when it is then
		// refused below.
		if(!order.isConfirmed()) {
			order.setStatus(5);
			updateOrder(order);
		}
		Integer orderId = order.getId();
		Integer orderStatus = order.getStatus();
		Rate rate = order.getRate();
		confirmed = false;
		// While the taximeter runs, another order is acknowledged unless noReceipt and rejected
		// with BUSY_SAO; the same id returns quietly. Either way the active order stays.
		if(taximeter.isRunning()) {
			Logger.info("skat", "Запущен таксометр, игнорируем заказ");
			if(!orderId.equals(orderState.getActiveOrderId())) {
				Logger.info("skat", "Отклоняем заказ [C]");
				if(!noReceipt) {
					sendMessage("$RCV;" + orderId);
				}
				if(lastLocation != null) {
					sendMessage(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY_SAO;%f;%f", orderId, lastLocation.getLongitude(), lastLocation.getLatitude()));
				} else {
					sendMessage(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY_SAO", orderId));
				}
				if(orderState.order.isInProgress()) {
					showNotification(102, String.format(getString(R.string.already_on_order), order.getId(), orderState.order.getId()));
					Logger.error("SkatService", String.format(Locale.US, "Reject booking #%d. Because #%d already active", order.getId(), orderState.order.getId()));
					Logger.warn("SkatService", "Reject booking, because has active booking");
				}
			}
			return;
		}
		// Taking an order drops the queue position and size.
		queuePosition = null;
		queueSize = null;
		synchronized(orderState) {
			orderState.reset();
			orderState.setOrder(order);
			// Confirmed orders get no confirmation timer: status null, 5 or 1 becomes 2, and 3 or
			// 11 marks the order on the way. Others start the timer and announce a new order.
			if(order.isConfirmed()) {
				Logger.info("skat", "Заказ уже подтвержден, таймер не запускаем");
				if(orderState.order.getStatus() == null ||
					orderState.order.getStatus() == 5 ||
					orderState.order.getStatus() == 1) {
					setOrderStatus(2);
				}
				if(orderState.order.getStatus() != null && (orderState.order.getStatus() == 3 || orderState.order.getStatus() == 11)) {
					orderState.markOnTheWay();
				}
			} else {
				orderState.timerExpired = false;
				orderState.setTimeLeft(orderConfirmTimeout);
				orderState.startTimer();
				orderState.notifyNewOrder();
			}
			orderState.notifyChanged();
			// $RCV acknowledges receipt unless noReceipt is set.
			if(!noReceipt) {
				sendMessage("$RCV;" + orderId);
			}
			if(order.getPlaces() != null) {
				JSONArray orderNodes = new JSONArray();
				for(Place node : (List<Place>) order.getPlaces()) {
					orderNodes.put(node.toJson());
				}
			}
			// Must run before the timers below: it resets the taximeter and sets waitMinutes,
			// which the status 11 branch uses. A null rate keeps the previous values.
			applyRate(rate);
			order.setTaximeterState(taximeter.getState());
			updateOrder(order);
			loadOrderExtras(order);
			// orderStatus was read after the status-5 step above; when OrderValidator rejects it,
			// the order is offered to the driver in mode 1 and spoken after the order sound.
			if(!OrderValidator.isValid(orderStatus)) {
				requestOrder(order);
				String orderMessage = order.getSpeechText(this);
				speechPrompter.showMessage(orderMessage);
				soundPlayer.playWithCallback("orderSound", () -> speakNow(orderMessage));
			}
			Integer status = orderState.order.getStatus();
			if(status != null) {
				if(status == 10 ||
					status == 11) {
					DateTime ts = DateTime.now();
					if(status == 11) {
						// Remaining wait is waitMinutes minutes minus seconds since going on
						// the way, e.g. 10 min and 130 s passed gives 600 - 130 = 470 s.
						int timePassed = Seconds.secondsBetween(new DateTime(orderState.order.getOnTheWayTime()), ts).getSeconds();
						orderState.setTimeLeft(waitMinutes * 60 - timePassed);
						orderState.markOnTheWay();
					}
					if(status == 10) {
						// Status 10 counts from the time limit, e.g. limit 15 with 200 seconds
						// passed gives 700; without a limit the time left is minus the elapsed
						// seconds, e.g. -200.
						int timePassed = Seconds.secondsBetween(new DateTime(orderState.order.getAcceptTime()), ts).getSeconds();
						if(orderState.order.getTimeLimit() != null) {
							orderState.setTimeLeft(orderState.order.getTimeLimit() * 60 - timePassed);
						} else {
							orderState.setTimeLeft(-timePassed);
						}
					}
					orderState.startTimer();
					soundPlayer.play("sound:order:confirmed");
				}
				if((status == 60 || status == 2)
					&& orderState.order.getStatusTime() != null && orderState.order.getTimeLimit() != null) {
					// Statuses 60 and 2 resume a running limit, e.g. 10 minutes with 90 seconds
					// passed gives 510.
					int timePassed = Seconds.secondsBetween(new DateTime(orderState.order.getStatusTime()), DateTime.now()).getSeconds();
					orderState.setTimeLeft(orderState.order.getTimeLimit() * 60 - timePassed);
					orderState.startTimer();
					soundPlayer.play("sound:order:confirmed");
				}
			}
		}
	}

	/**
	 * Returns a copy of the profiles, nearest first. Location falls back from lastLocation to
	 * networkLocation, then the last GPS fix, then the last network fix. The provider is asked only
	 * when a location permission is granted.
	 */
	public List getSortedProfiles() {
		Location location = lastLocation;
		if(location == null) {
			location = networkLocation;
		}
		if(location == null) {
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				location = gpsProvider.getLastLocation("gps");
			}
		}
		if(location == null) {
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				location = gpsProvider.getLastLocation("network");
			}
		}
		if(location == null) {
			Logger.info("skat", "Location unknown");
		} else {
			Logger.info("skat", "Location: " + location.toString());
		}
		// A shallow copy: the list is new, but setDistance changes the shared Profile objects,
		// also seen through profiles and profilesById.
		List sortedList = new ArrayList(profiles);
		for(Object aSortedList : sortedList) {
			Profile p = (Profile) aSortedList;
			Location l = new Location("");
			l.setLatitude(p.getLatitude());
			l.setLongitude(p.getLongitude());
			// distanceTo is in metres; without any location every distance is null.
			p.setDistance(location != null ? (double) location.distanceTo(l) : null);
		}
		// Profiles without a known distance come first
		Collections.sort(sortedList, new Comparator<Profile>() {
			@Override
			public int compare(Profile o1, Profile o2) {
				// Collections.sort is stable, so profiles with equal distances keep their order in
				// profiles.
				if(o1.getDistance() == null && o2.getDistance() == null) {
					return 0;
				}
				if(o1.getDistance() == null && o2.getDistance() != null) {
					return -1;
				}
				if(o1.getDistance() != null && o2.getDistance() == null) {
					return 1;
				}
				return o1.getDistance().compareTo(o2.getDistance());
			}
		});
		return sortedList;
	}

	public void setProfile(int profileId) {
		// activeProfileId changes only after the server accepts; a ProfileException's first
		// argument becomes the toast text.
		connection.sendNumber("SETPROFILE", profileId, new RequestCallback() {
			@Override
			public void onResponse(String cmdName, String error, List args) {
				if(error == null) {
					activeProfileId = profileId;
					broadcastState();
				} else {
					Logger.warn("skat", String.format("%s %s", error, args));
					String errorMsg = getString(R.string.profile_change_error);
					if(error.equals("ProfileException") && args.size() > 0) {
						errorMsg = (String) args.get(0);
					}
					showToast(errorMsg, false);
				}
			}
		});
	}

	public List getBanMessages() {
		return getBanList(true);
	}

	public void applyRate(Rate rate) {
		// A null rate leaves the taximeter and waitMinutes as they were.
		if(rate == null) {
			Logger.warn("skat", "Тариф отсутсвует");
			return;
		}
		taximeter.reset();
		taximeter.setRate(rate);
		// The free wait is in minutes; setActiveOrder multiplies waitMinutes by 60.
		waitMinutes = taximeter.getFreeWaitMinutes();
	}

	public List getBanList(boolean withReasons) {
		// Known keys map to fixed messages and unknown keys to "". Without reasons unknown keys
		// are dropped. With reasons an admin reason gets its own line and others follow ": ", e.g.
		// balance with "-50" gives the balance message then ": -50"; an unknown key with reason
		// "x" gives ": x".
		List messages = new ArrayList();
		for(String key : (Set<String>) banReasons.keySet()) {
			String banMessage;
			switch(key) {
				case "rating":
					banMessage = getString(R.string.ban_by_rating);
					break;
				case "balance":
					banMessage = getString(R.string.ban_by_balance);
					break;
				case "prepaid":
					banMessage = getString(R.string.ban_by_prepaid);
					break;
				case "admin":
					banMessage = getString(R.string.ban_by_admin);
					break;
				case "reserved_orders_ban":
					banMessage = getString(R.string.ban_by_reserved_orders_ban);
					break;
				case "order_reject":
					banMessage = getString(R.string.ban_by_order_reject);
					break;
				case "work_time":
					banMessage = getString(R.string.ban_by_work_time);
					break;
				case "photo_report":
					banMessage = getString(R.string.ban_by_photo_report);
					break;
				default:
					banMessage = "";
					break;
			}
			if(!withReasons) {
				if(StringUtils.isEmpty(banMessage)) continue;
				messages.add(banMessage);
				continue;
			}
			String reason = (String) banReasons.get(key);
			if(!StringUtils.isEmpty(reason)) {
				if(key.equals("admin")) {
					messages.add(banMessage + ":");
					messages.add(reason);
				} else {
					messages.add(banMessage + ": " + reason);
				}
			} else {
				messages.add(banMessage);
			}
		}
		return messages;
	}

	public void updateBans(String banMessage, JSONObject json) {
		// Reasons are cleared first, so null or empty JSON lifts every reason and only refreshes
		// the widget. Otherwise JSON null values are stored as null, and a 101 notification lists
		// the message and the reasons.
		banReasons.clear();
		if(json == null || json.length() == 0) {
			WidgetUpdater.update(this);
			return;
		}
		try {
			Iterator it = json.keys();
			while(it.hasNext()) {
				String key = (String) it.next();
				banReasons.put(key, json.isNull(key) ? null : json.getString(key));
			}
		} catch(JSONException ex) {
		}
		WidgetUpdater.update(this);
		showNotification(101, banMessage + "\n" + StringUtils.join(getBanList(true), "\n"));
	}

	public User getCurrentUser() {
		// Loaded once from the "user" preference; stays null when nothing is stored.
		if(currentUser == null) {
			String data = preferences.getString("user", null);
			if(!StringUtils.isEmpty(data)) {
				currentUser = new User(data);
			}
		}
		return currentUser;
	}

	public void setState(int state) {
		// The widget sees the new code before the listeners do.
		connectionState = state;
		WidgetUpdater.update(this);
		for(StatusCallback listener : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
			try {
				listener.onStatusCode(state);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		orderListeners.finishBroadcast();
	}

	/**
	 * synchronized on the service itself, the same monitor as loadGlobalExtras, getGlobalExtras
	 * and removeOrder.
	 */
	public synchronized GlobalExtra getGlobalExtra(int id) {
		GlobalExtraData data = (GlobalExtraData) database.globalExtras.get(id);
		if(data != null) {
			return new GlobalExtra(data);
		} else {
			return null;
		}
	}

	public synchronized void loadGlobalExtras(String data) {
		// The table is emptied before parsing, so bad JSON leaves it empty or partly filled; rates
		// must be loaded for the rate lookups to find anything.
		database.globalExtras.clear();
		try {
			JSONArray globalExtraList = new JSONArray(data);
			for(int i = 0; i < globalExtraList.length(); i++) {
				GlobalExtra extra = new GlobalExtra(globalExtraList.getJSONObject(i));
				if(extra.getRateId() != null) {
					extra.setRate(taximeter.findRate(extra.getRateId()));
				}
				database.globalExtras.save(extra.data);
			}
		} catch(JSONException ex) {
			ex.printStackTrace();
		}
	}

	public synchronized List getGlobalExtras() {
		// Returns a new list of wrappers; a null table result gives an empty list.
		List extras = new ArrayList();
		List list = database.globalExtras.getAll();
		if(list == null) return extras;
		for(GlobalExtraData extra : (List<GlobalExtraData>) list) {
			extras.add(new GlobalExtra(extra));
		}
		return extras;
	}

	public void setActive(boolean state) {
		locationActive = state;
		notifyLocationStatus();
	}

	@Override
	public void onLocationError(int cause) {
		Logger.info("SkatService", String.format("location error: %d", cause));
		if(isActive()) {
			setActive(false);
			taximeter.setGpsAvailable(false);
		}
		if(cause == 1) {
			gpsProvider.stop();
			gpsProvider = LocationProviders.create(getApplicationContext(), this);
			gpsProvider.start(gpsInterval);
		}
	}

	public boolean isActive() {
		return locationActive;
	}

	@Override
	public void onForegroundChanged() {
		if(ForegroundMonitor.isForeground(this)) {
			ForegroundController.start(this);
		} else {
			ForegroundController.stop(this);
		}
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	@Override
	public void onCountersChanged(int h, int g) {
		satellitesInView = g;
		satellitesUsed = h;
		notifyLocationStatus();
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void handleIntent(Intent intent) {
		// Actions are checked independently: chat.reply goes to the chat handler, notify.hide
		// cancels notify.id, and order.dismiss cancels the order's notification, drops its pending
		// offer and declines it through the binder.
		if(intent == null) return;
		String action = intent.getAction();
		if(action == null) return;
		if(action.equals("chat.reply")) {
			chatHandler.handleReply(intent);
		}
		if(action.equals("notify.hide")) {
			int notificationId = intent.getIntExtra("notify.id", -1);
			inAppNotifications.cancel(notificationId);
		}
		if(action.equals("order.dismiss")) {
			int orderId = intent.getIntExtra("order.order_id", -1);
			OrderNotifications.cancel(this, orderId);
			removePendingOrder(orderId);
			try {
				callbackHandler.declineOrder(orderId);
			} catch(RemoteException ex) {
			}
		}
	}

	public void showToast(final String text, final boolean longDuration) {
		// Posted to handler so callers on any thread can show a toast.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	public boolean hasActiveRequests() {
		// Reads the map without its lock.
		return !pendingOrders.isEmpty();
	}

	public void requestOrder(Order order) {
		// Mode 1 with the default timeout.
		requestOrder(order, 1);
	}

	public boolean isBanned(String key) {
		// True when key is among the SERVERINFO features.
		return serverFeatures.contains(key);
	}

	public void requestOrder(Order order, int mode) {
		requestOrder(order, mode, null);
	}

	public void requestOrder(Order order, int mode, Integer timeout) {
		// timeout is in seconds, default timeselect_timeout or 15, e.g. 15 gives now plus 15000
		// ms. The product is int arithmetic, so values above 2147483 seconds overflow.
		if(timeout == null) {
			String value = preferences.getString("timeselect_timeout", "15");
			Objects.requireNonNull(value);
			timeout = Integer.parseInt(value);
		}
		long deadline = System.currentTimeMillis() + timeout.intValue() * 1000;
		Logger.debug("SkatService", "Asking for order #" + order.getId() + ", timeout " + timeout + " sec = " + deadline);
		// Mode 2 skips the direct offer and is queued as a side offer; other modes are queued only
		// when no listener took them, and then may bring the main screen forward.
		if(mode == 2 || !notifyOrderAccepted(order, mode, deadline)) {
			addPendingOrder(order, mode, deadline);
			if(mode != 2 && OverlayHelper.shouldBringToFront(this)) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addCategory("android.intent.category.LAUNCHER");
				intent.setAction("android.intent.action.MAIN");
				// FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_BROUGHT_TO_FRONT
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
			}
		}
	}

	public void shutdown() {
		// Tells the server the session ends and hides the UI, but leaves the connection open.
		sendMessage("$EXIT");
		inAppNotifications.setEnabled(false);
		overlayHelper.setVisible(false);
		overlayHelper.setEnabled(false);
		taximeterNotStartedNotificator.cancel();
		ForegroundController.stop(this);
	}

    /**
     * Sends the session offer's text and sum to the order listeners, and sends nothing until a
     * text is stored. The "type" field of sessionOfferTerms picks the callback. "prepay" adds the
     * duration and "postpay" adds the billing time. Any other type, or no sessionOfferTerms at all,
     * sends only the text and sum.
     */
    public void notifySessionOffer() {
        if (sessionOfferText == null) return;
        
        // Both lookups that can throw run before getBroadcastItems, so a JSONException never
        // leaves orderListeners open.
        JSONObject jsonData = sessionOfferTerms;
        if (jsonData != null) {
            try {
                switch (jsonData.getString("type")) {
                    case "prepay":
                        int duration = sessionOfferTerms.getInt("duration");
                        for (StatusCallback item : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
                            try {
                                item.onPrepaidSessionOffered(sessionOfferText, sessionOfferSum, duration);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case "postpay":
                        for (StatusCallback item : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
                            try {
                                item.onBilledSessionOffered(sessionOfferText, sessionOfferSum, sessionOfferTerms.getString("billing_time"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    default:
                        for (StatusCallback item : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
                            try {
                                item.onSessionOffered(sessionOfferText, sessionOfferSum);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                }
                orderListeners.finishBroadcast();
            } catch (JSONException e) {
                Logger.warning("skat", "Unable to retrieve profile data");
            }
        } else {
            for (StatusCallback listener : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
                try {
                    listener.onSessionOffered(sessionOfferText, sessionOfferSum);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            orderListeners.finishBroadcast();
        }
    }

    public void setOrderStatus(Integer status) {
        // ignoreCurrent false, so a move into status 4 starts a trip.
        applyOrderStatus(status, false);
    }

    public void reloadOrders() {
        // Every stored order goes to the SkatOrdersCallback listeners, then the counts go to
        // status listeners; notifyOrderUpdated calls this after each order change.
        List<OrderRecord> dbRecords = database.orders.getAll();
        List<Order> orders = new ArrayList<>();
        for (OrderRecord item : dbRecords) {
            orders.add(new Order(item));
        }

        for (SkatOrdersCallback item : (ArrayList<SkatOrdersCallback>) freeOrderCallbacks.getBroadcastItems()) {
            try {
                item.onOrdersLoaded(orders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        freeOrderCallbacks.finishBroadcast();
        notifyStatusListeners();
    }

    /**
     * Sets the status and saves the order. startTrip is called only on a transition into status
     * 4, and never when ignoreCurrent is true. status must not be null, because intValue() is
     * called on it.
     */
    public void applyOrderStatus(Integer status, boolean ignoreCurrent) {
        // e.g. orderStatus 3 and status 4 starts a trip, status 4 again does not, and with
        // ignoreCurrent true the status is set silently.
        boolean statusChanged = !ignoreCurrent && (status.intValue() == 4) &&
                ((orderStatus == null || !orderStatus.equals(status)));
        orderStatus = status;
        orderState.setStatus(status);
        updateOrder(orderState.order);

        if (statusChanged) {
            try {
                // startTrip runs after the state is saved and announced.
                callbackHandler.startTrip(orderState.order.getNumber());
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void loadOrders() {
        // Same list as reloadOrders, but sent as onOrdersChanged and without the status counts.
        List<OrderRecord> rawData = database.orders.getAll();
        List<Order> orders = new ArrayList<>();

        for (OrderRecord item : rawData) {
            orders.add(new Order(item));
        }

        notifyOrderListeners(orders);
    }

    public void updateArticle(Article article) {
        // DatabaseHelper.class is the lock shared with syncArticles, so these two methods never
        // interleave on the articles table.
        synchronized (DatabaseHelper.class) {
            ArticleData oldRec = (ArticleData) database.articles.get(article.getId());
            // An existing article takes the new fields over its stored data, while a new one is
            // announced before it is saved.
            if (oldRec != null) {
                Article old = new Article(oldRec);
                old.fromJson(article.toJson());
                article = old;
            } else {
                announceArticle(article);
            }
            database.articles.save(article.data);
        }

        Logger.info("SkatService", String.format(Locale.US,
                "Article #%d updated: %s", article.getId(), article.toJson().toString()));

        for (ArticlesCallback item : (ArrayList<ArticlesCallback>) articleListeners.getBroadcastItems()) {
            try {
                item.onArticle(article);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        articleListeners.finishBroadcast();
    }

    /** A new article is announced by its title on the news channel, one notification each. */
    private void announceArticle(Article article) {
        // Tag "article" with the article id as notification id, so a later notice for the same id
        // replaces the earlier one.
        NotificationManagerCompat.from(this).notify("article", article.getId(), new NotificationCompat.Builder(this, "ADS")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.channel_ads_name))
                .setContentText(article.getTitle())
                .build());
    }

    public void notifyOrderListeners(List<Order> orders) {
        // Возвращаем список заказов
        for (SkatOrdersCallback item : (ArrayList<SkatOrdersCallback>) freeOrderCallbacks.getBroadcastItems()) {
            try {
                item.onOrdersChanged(orders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        freeOrderCallbacks.finishBroadcast();
    }

    public void syncArticles(List<Article> articles) {
        // allIds starts with every stored id; entries are removed for incoming articles, and the
        // ids left over are deleted. The result is sorted with Article.comparator before listeners
        // get it.
        List<Article> result = new ArrayList<>();

        synchronized (DatabaseHelper.class) {
            List<Integer> allIds = new ArrayList<>();
            List<ArticleData> items = database.articles.getAll();
            for (ArticleData item: items) {
                allIds.add(item.getId());
            }

            for (Article article: articles) {
                allIds.remove(article.getId());
                ArticleData oldRec = (ArticleData) database.articles.get(article.getId());
                if (oldRec != null) {
                    Article old = new Article(oldRec);
                    old.fromJson(article.toJson());
                    article = old;
                } else {
                    announceArticle(article);
                }
                database.articles.save(article.data);
                result.add(article);
            }

            for (Integer articleId: allIds) {
                database.articles.removeById(articleId);
            }
        }

        Collections.sort(result, Article.comparator);

        for (ArticlesCallback item : (ArrayList<ArticlesCallback>) articleListeners.getBroadcastItems()) {
            try {
                item.onArticles(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        articleListeners.finishBroadcast();
    }

    public void cancelOrder(Integer orderId, boolean resetClosing, Integer status) {
        // notify false: no cancellation notice is shown.
        cancelOrderWithNotice(orderId, resetClosing, status, false);
    }

    public void applyUserData(JSONObject newData) {
        // Merges newData into the current user, or clears the user when newData is null, then
        // stores it, broadcasts state 9 and resends the push token.
        User updatedRecord = getCurrentUser();
        if (updatedRecord == null) {
            updatedRecord = new User();
        }

        // Переподписка на темы города, службы и очереди
        if (newData != null) {
            try {
                // For city, service and queue, the old topic is dropped and the new one joined
                // when positive, e.g. city 3 to 5 unsubscribes 3 and subscribes 5; a 0 only
                // unsubscribes.
                if (newData.has(User.CITY_KEY)) {
                    int city = newData.getInt(User.CITY_KEY);
                    if (updatedRecord.getCity() != null) {
                        TopicManager.unsubscribe("city", updatedRecord.getCity().toString());
                    }
                    if (city > 0) {
                        TopicManager.subscribe("city", Integer.toString(city));
                    }
                }

                if (newData.has(User.SERVICE_KEY)) {
                    int service = newData.getInt(User.SERVICE_KEY);
                    if (updatedRecord.getService() != null) {
                        TopicManager.unsubscribe("service", updatedRecord.getService().toString());
                    }
                    if (service > 0) {
                        TopicManager.subscribe("service", Integer.toString(service));
                    }
                }

                if (newData.has(User.QUEUE_KEY)) {
                    int queue = newData.getInt(User.QUEUE_KEY);
                    if (updatedRecord.getQueue() != null) {
                        TopicManager.unsubscribe("queue", updatedRecord.getQueue().toString());
                    }
                    if (queue > 0) {
                        TopicManager.subscribe("queue", Integer.toString(queue));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Проверяем, является ли адрес относительным
        if (newData != null) {
            if (newData.has(User.URL_KEY)) {
                try {
                    String downloadPath = newData.getString(User.URL_KEY);
                    if (!downloadPath.startsWith("http")) {
                        String host = preferences.getString("mainServer", null);
                        if (host != null) {
                            String port = preferences.getString("webport", "80");
                            String baseUrl = String.format("http://%s:%s", host, port);
                            newData.put(User.URL_KEY, String.format("%s%s", baseUrl, downloadPath));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                // A different user id starts from an empty User, so fields of the previous user do
                // not carry over.
                if (newData.has(User.ID_KEY)) {
                    String id = newData.getString(User.ID_KEY);
                    if (!id.equals(updatedRecord.getUserId())) {
                        updatedRecord = new User();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Объединяем данные
            updatedRecord.populate(newData);
            currentUser = updatedRecord;
        } else {
            currentUser = null;
        }

        String userJson = (currentUser != null) ? currentUser.toJson().toString() : null;
        // Written only when the JSON differs from what is stored; a null value removes the key.
        if ((userJson == null) || !userJson.equals(preferences.getString("user", ""))) {
            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user", userJson);
                editor.apply();
            } catch (Exception e) {
                Logger.info("SkatService", "Ошибка установки пользователя: " + e.getLocalizedMessage());
            }
        }

        Bundle msgData = new Bundle();
        msgData.putParcelable("user", currentUser);
        broadcaster.send("SkatServiceState", 9, msgData, true);

        // Пытаемся отправить токен на сервер
        try {
            FCMessagingService.sendToken();
        } catch (NullPointerException e) {
            Logger.warning("SkatService", "Fcm push token is not sent");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return callbackHandler;
    }

    @Override
    public void onCreate() {
        // Preferences and locale are set before super.onCreate and before any string is loaded.
        preferences = App.getPreferences(this);
        String locale = preferences.getString("locale",
                LocaleHelper.getDefaultLocale(this));
        LocaleHelper.setLocale(this, locale);

        super.onCreate();
        ContextHolder.init(this);
        Logger.info("SkatService", "SkatService onCreate");

        ServiceWatcher.register(this);

        initComponents();
        gpsProvider = LocationProviders.create(this, this);
        // broadcaster must exist before notifyPreOrdersCount, which broadcasts state 6.
        soundPlayer = new SoundPlayer(this);
        broadcaster = new MessageSender();
        inAppNotifications = new InAppNotificationList(this, broadcaster, soundPlayer);
        notifyPreOrdersCount(0);
        taximeterNotStartedNotificator = new TaximeterNotStartedNotificator(this, broadcaster, soundPlayer);

        try {
            // Не уходим в ожидание
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "skat:gps_service");
            wakeLock.acquire();
        } catch (Exception ex) {
            Logger.error("SkatService", "Wake lock error");
        }

        // The database comes before the chat handler and order state that take it.
        database = DatabaseHelper.getInstance(getApplicationContext());
        geocoder = new Geocoder(getBaseContext(), Locale.ENGLISH);
        addressTask = new LocationAddressTask();
        chatHandler = new SkatChatHandler(this, database);
        createCallbackHandler();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Получить уникальный идентификатор устройства
        deviceUuid = preferences.getString("uuid", "0");
        // "0" is the stored default meaning no id yet; a random UUID is then created and saved.
        if (deviceUuid.equals("0")) {
            Logger.info("skat", "идентификатора устройства нет, создаем");
            deviceUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("uuid", deviceUuid);
            editor.apply();
        }

        // A non-numeric free_timeout throws here and onCreate fails.
        waitMinutes = Integer.valueOf(preferences.getString("free_timeout", "10"));
        newResordProtocol = preferences.getString("new_resord_protocol", "0").equals("1");
        Logger.info("skat", "Идентификатор устройства UUID " + deviceUuid);

        Logger.info("skat", "Инициализируем таксометр");
        // The taximeter is built before the order state, so a saved order can reload its state;
        // status 4 restarts counting.
        taximeter = new Taximeter(this);

        synchronized (orderState = new OrderState(this, database)) {
            if (hasActiveOrder()) {
                Logger.info("skat", String.format("Был сохранен заказ %s. Статус %d", orderState.order.getNumber(), orderState.order.getStatus()));
                errorCount = orderState.errorCount;

                orderStatus = orderState.order.getStatus();

                Logger.info("skat", "Order is active. Loading Rentanex state");
                taximeter.loadState();

                if ((orderStatus != null) && orderStatus.intValue() == 4) {
                    Logger.info("skat", "Order is IN_PROCESS, starting Rentanex");
                    taximeter.start(orderState.order, false);
                }
            }
        }

        Logger.info("skat", "Загружаем стоянки");
        // Regions, tariffs and tariff zones load from files written earlier; failures set flags
        // that SID uses to ask the server again.
        loadRegions(this);

        // On success tariffName takes the tariff name. On failure ratesMissing is set.
        if (taximeter.loadTariffs()) { Logger.notice("skat", "тарифы загружены успешно"); tariffName = taximeter.tariffName; }
        else { Logger.notice("skat", "Загрузить тарифы не удалось"); ratesMissing = true; }

        // rateRegionsMissing records that the tariff zones failed to load.
        if (taximeter.tariffZones.load()) Logger.notice("skat", "районы тарифов загружены успешно");
        else { Logger.notice("skat", "Загрузить районы тарифов не удалось"); rateRegionsMissing = true; }

        Logger.info("skat", "Инициализируем службы заказа");
        offlineOrderHandler = new OfflineOrderHandler(this);
        orderDispatcher = new OrderDispatcher(this, database);
        speechPrompter = new SpeechPrompter(this, soundPlayer);
        // The connection is created after its helpers; a NullPointerException in the constructor
        // leaves it null.
        createConnection();

        gpsInterval = Integer.parseInt(preferences.getString("gps_interval", "30")) * 1000;
        // First GPS report after one interval, 30000 ms by default.
        gpsTimer = new Timer();
        gpsTimer.schedule(new GpsTrackTask(), gpsInterval, gpsInterval);

        ServiceWatcher.register(this);
        overlayHelper = new OverlayHelper(this);


        ForegroundMonitor.register(this, this);

        // Sends the stored orders to listeners once at start.
        startWork();
        // The result is handled on the main looper. It forwards the binder's orders to
        // regionCallbacks as regions.
        broadcaster.requestMessage("SkatServiceState", 3, new ResultReceiver(new Handler(getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                for (RegionsCallback item : (ArrayList<RegionsCallback>) SkatService.this.regionCallbacks.getBroadcastItems()) {
                    try {
                        item.onRegionsReceived(SkatService.this.callbackHandler.getRegions());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                SkatService.this.regionCallbacks.finishBroadcast();
            }
        });
    }

    private static class LocationAddressTask extends AsyncTask<Location, String, String> {
        /**
         * Its own geocoder built on the application context, since this static class holds no
         * service reference.
         */
        private final Geocoder geocoder = new Geocoder(App.getAppContext(), Locale.ENGLISH);

        public LocationAddressTask() {
        }

        @Override
        protected void onPostExecute(String str) {
            showAddress(str);
        }

        @Override
        protected String doInBackground(Location... locObjects) {
            // Skips the lookup when the last one was under a day ago, e.g. 20 hours ago skips and
            // 25 hours runs.
            Location locObj = locObjects[0];
            long lastDate = App.getDefaultPreferences().getLong("last_location_date", 0);
            Date date = lastDate != 0 ? new Date(lastDate) : null;
            Calendar calendar = Calendar.getInstance();
            // This moves the reference point one day back.
            calendar.add(Calendar.DATE, -1);
            // The address is looked up at most once a day
            if (date != null && date.after(calendar.getTime())) {
                return "";
            }
            try {
                // getFromLocation blocks on the lookup, so it runs here in the background.
                List<Address> fromLocation = this.geocoder.getFromLocation(locObj.getLatitude(), locObj.getLongitude(), 1);
                if (fromLocation.size() > 0) {
                    Address address = fromLocation.get(0);
                    String regionPart = address.getLocality();
                    String adminArea = address.getAdminArea();
                    // Builds "CC, area, locality", or "CC, locality" without an admin area.
                    if (adminArea != null) {
                        regionPart = String.format("%s, %s", adminArea, regionPart);
                    }
                    String shortAddress = String.format("%s, %s", address.getCountryCode(), regionPart);
                    Date nowDate = new Date();
                    String storedAddress = App.getDefaultPreferences().getString("location_address", "");
                    // A changed address is committed with its date and refreshes push
                    // subscriptions; an unchanged one only refreshes the date.
                    if (StringUtils.isEmpty(storedAddress) || !shortAddress.equals(storedAddress)) {
                        try {
                            SharedPreferences.Editor edit = App.getDefaultPreferences().edit();
                            edit.putString("location_address", shortAddress);
                            edit.putLong("last_location_date", nowDate.getTime());
                            edit.commit();
                            FCMessagingService.updateSubscriptions();
                        } catch (Exception e) {
                            Logger.log("skat", "Ошибка установки местоположения в настройки: " + e.getLocalizedMessage());
                        }
                    } else {
                        try {
                            SharedPreferences.Editor edit = App.getDefaultPreferences().edit();
                            edit.putLong("last_location_date", nowDate.getTime());
                            edit.apply();
                        } catch (Exception e) {
                            Logger.log("skat", "Ошибка установки даты местоположения в настройки: " + e.getLocalizedMessage());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        protected void showAddress(String address) {
        }
    }

    @Override
    public void onDestroy() {
        ForegroundMonitor.unregister(this);
        super.onDestroy();
        this.gpsProvider.stop();
        disconnect();
        this.gpsTimer.cancel();
        this.taximeter.stop();
        this.orderState.release();
        try {
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        } catch (Exception e) {
            Logger.log("SkatService", "Wake lock cancel error");
        }
        this.speechPrompter.close();
        this.soundPlayer.release();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Mock fixes are refused with a toast.
        if (location.isFromMockProvider()) {
            Logger.log("SkatService", "Ignoring mock location");
            Toast.makeText(getApplicationContext(), R.string.fake_coord_ignored, Toast.LENGTH_SHORT).show();
            return;
        }
        // Network fixes only replace networkLocation; they do not touch lastLocation,
        // autoregistration or the taximeter.
        if (location.getProvider().equals("network")) {
            Logger.log("SkatService", "Network location " + location.getLatitude() + "," + location.getLongitude());
            this.networkLocation = location;
            return;
        }
        // A GPS fix, or a fused fix while inactive, marks location active.
        if ((!isActive() && location.getProvider().equals("fused")) || location.getProvider().equals("gps")) {
            setActive(true);
        }
        this.lastLocation = location;
        // The address task runs once, on the first fix that gets here.
        if (this.addressTask.getStatus() == AsyncTask.Status.PENDING) {
            this.addressTask.execute(this.lastLocation);
        }
        checkAutoRegistration(false);
        // Only active fixes go to listeners and state 7; bearing is -1 when the fix has none.
        if (isActive()) {
            ArrayList broadcastItems = this.balanceListeners.getBroadcastItems();
            int size = broadcastItems.size();
            for (int index = 0; index < size; index++) {
                try {
                    ((LocationCallback) broadcastItems.get(index)).onLocationUpdate(this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), this.lastLocation.hasBearing() ? this.lastLocation.getBearing() : -1.0f, this.lastLocation.getSpeed(), this.lastLocation.getAccuracy());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.balanceListeners.finishBroadcast();
            Bundle bundle = new Bundle();
            bundle.putDouble("latitude", this.lastLocation.getLatitude());
            bundle.putDouble("longitude", this.lastLocation.getLongitude());
            bundle.putDouble("bearing", this.lastLocation.hasBearing() ? this.lastLocation.getBearing() : -1.0d);
            bundle.putDouble("speed", this.lastLocation.getSpeed());
            this.broadcaster.send("SkatServiceState", 7, bundle, true);
        }
        // The taximeter hears GPS availability on every fix and gets the fix itself only while
        // running.
        this.taximeter.setGpsAvailable(isActive());
        if (this.taximeter.isRunning()) {
            this.taximeter.addLocation(location);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Repeated start requests return here, so the listeners are installed once.
        if (this.started) {
            return;
        }
        this.started = true;
        super.onStart(intent, startId);
        setState(1);
        // Both installers need connection, which onCreate created.
        registerCommandListener();
        startTimers();
        this.gpsProvider.start(1000L);
        if (this.preferences.contains("mainServer")) {
            FirebaseCrashlytics.getInstance().setCustomKey("server", this.preferences.getString("mainServer", ""));
            FirebaseCrashlytics.getInstance().setCustomKey("reserv_server", this.preferences.getString("reservServer", ""));
        }
        // With asklogin set nothing connects and state 12 is broadcast; without a stored
        // mainServer no attempt is made.
        if (!this.preferences.getBoolean("asklogin", false)) {
            if (this.preferences.contains("mainServer")) {
                try {
                    connect();
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                }
            }
            Logger.log("skat", "Основной сервер не прописан. Не подключаемся");
            return;
        }
        this.broadcaster.send("SkatServiceState", 12, null, true);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notification is shown on every start command.
        ServiceNotification.show(this);
        // Intents that arrive before connectionState reaches 2 are queued in pendingIntents instead
        // of being handled at once.
        if (this.connectionState >= 2) {
            handleIntent(intent);
        } else {
            this.pendingIntents.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Runs on the Timer's own thread and reads location and order fields that the main thread
     * writes.
     */
    private class GpsTrackTask extends TimerTask {
        @Override
        public void run() {
            Order activeOrder = orderState.order;
            // Without a live active fix, the last network fix is sent, or "$GPS;0;0" when there
            // is none.
            if (lastLocation == null || !isActive()) {
                Logger.log("skat", "нет координаты GPS");
                if (getNetworkLocation(SkatService.this) != null) {
                    sendMessage(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", Double.valueOf(getNetworkLocation(SkatService.this).getLongitude()), Double.valueOf(getNetworkLocation(SkatService.this).getLatitude()), Float.valueOf(getNetworkLocation(SkatService.this).getSpeed()), Float.valueOf(getNetworkLocation(SkatService.this).getBearing())));
                } else {
                    sendMessage("$GPS;0;0");
                }
                // A track is sent only while the taximeter runs or "tracks.by_type" is in
                // serverFeatures.
                if (lastLocation != null && (taximeter.isRunning() || serverFeatures.contains("tracks.by_type"))) {
                    if (activeOrder != null) {
                        sendTrack(activeOrder);
                    }
                }
            } else {
                // Format is lon, lat, speed, bearing with dots and six decimals, e.g.
                // $GPS;1.500000;2.500000;0.000000;0.000000.
                sendMessage(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", Double.valueOf(lastLocation.getLongitude()), Double.valueOf(lastLocation.getLatitude()), Float.valueOf(lastLocation.getSpeed()), Float.valueOf(lastLocation.getBearing())));
                if (activeOrder != null) {
                    if (taximeter.isRunning() || serverFeatures.contains("tracks.by_type")) {
                        sendTrack(activeOrder);
                    }
                }
            }
        }
    }

    public void cancelOrderWithNotice(Integer orderId, boolean resetClosing, Integer status, boolean notify) {
        // The notice is shown only when asked for and the order was not still a pending offer.
        PendingOrder removedPendingOrder = removePendingOrder(orderId);
        if (notify && removedPendingOrder == null) {
            String string = getString(R.string.order_cancelled);
            Order storedOrder = database.orders.findOrderById(orderId);
            if (storedOrder != null) {
                string = string + "\n" + storedOrder.toString();
            }
            showNotification(102, string);
            soundPlayer.playWithForce("sound:order:canceled", true);
        }
        finishOrder(orderId, resetClosing, status);
    }

    public void finishOrder(Integer orderId, boolean resetClosing, Integer status) {
        // skipNextOrder false, so a finished active order is followed by the next confirmed one.
        removeOrder(orderId, resetClosing, status, false);
    }

    public void loadOrderExtras(Order order) {
        if (order.hasExtras()) {
            for (OrderExtra orderExtra : (List<OrderExtra>) order.getExtras()) {
                if (orderExtra.getExtraId() != 0 && orderExtra.getGlobalExtra() == null) {
                    orderExtra.setGlobalExtra(getGlobalExtra(orderExtra.getExtraId()));
                }
            }
        }
    }

    public synchronized void removeOrder(Integer orderId, boolean resetClosing, Integer status, boolean skipNextOrder) {
        // Takes the service monitor, then orderState.
        if (orderId == null) {
            return;
        }
        synchronized (this.orderState) {
            this.offlineOrderHandler.remove(orderId.toString());
            Order activeOrder = this.orderState.order;
            // The active order's state, timers, flags and taximeter are cleared before anything is
            // announced.
            boolean wasActive = activeOrder != null && orderId.equals(activeOrder.getId());
            if (wasActive) {
                this.orderState.clearOrder();
                this.orderState.resetTimers();
                this.orderState.resetFlags();
                this.taximeter.reset();
            }
            // The stored copy is read before a closed order's row is deleted, so it can still be
            // announced.
            Order storedOrder = this.database.orders.findOrderById(orderId);
            if (OrderValidator.isClosed(status)) {
                this.database.orders.removeById(orderId);
            }
            if (this.taximeter.isRunning() && this.taximeter.getOrder() != null && orderId.equals(this.taximeter.getOrder().getId())) {
                this.taximeter.setOrder(null);
            }
            if (resetClosing && this.closingOrderId != null && this.closingOrderId.equals(orderId)) {
                this.closingOrderId = null;
            }
            if (storedOrder != null) {
                storedOrder.setStatus(status);
                // Closed orders are announced without saving, which would write the deleted row
                // back.
                notifyOrderUpdated(storedOrder, !OrderValidator.isClosed(status));
            } else {
                Order order = new Order();
                order.setId(orderId);
                order.setStatus(status);
                notifyOrderUpdated(order, false);
            }
            // Unless skipped, the next confirmed order becomes active; with none, a forced
            // autoregistration scan runs.
            if (wasActive && !skipNextOrder) {
                Order nextOrder = this.database.orders.findNextConfirmedOrder();
                if (nextOrder != null) {
                    setActiveOrder(nextOrder, true);
                } else {
                    checkAutoRegistration(true);
                }
            }
        }
    }

    public void syncOrders(List list) {
        // Rows whose id is not in the list are deleted, every listed order is upserted, and
        // listeners get the saved copies.
        List savedOrders = new ArrayList<>();
        List<OrderRecord> records = this.database.orders.getAll();
        for (OrderRecord record : records) {
            boolean exists = false;
            Iterator<Order> iterator = list.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                if (iterator.next().getId().equals(record.id)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                this.database.orders.removeById(record.getId());
            }
        }
        for (Order order : (List<Order>) list) {
            savedOrders.add(this.database.orders.updateOrder(order));
        }
        notifyOrderListeners(savedOrders);
    }

    public void notifyTaximeterOrder(Order order) {
        // A RemoteException from a callback is ignored and the loop continues.
        for (TaximeterCallback callback : (ArrayList<TaximeterCallback>) taximeterListeners.getBroadcastItems()) {
            try {
                callback.onTaximeterOrder(order);
            } catch (RemoteException e) {
            }
        }
        taximeterListeners.finishBroadcast();
    }

    public void notifyTaximeterResult(Order order, RentanexResult result, int reason) {
        for (TaximeterCallback callback : (ArrayList<TaximeterCallback>) taximeterListeners.getBroadcastItems()) {
            try {
                callback.onTaximeterResult(order, result);
            } catch (RemoteException e) {
            }
        }
        taximeterListeners.finishBroadcast();
    }

    public void sendTaximeterData(boolean isRunning, boolean isPaused, float distance, BigDecimal cost, int tripTime,
            int waitTime, String tariffName, float speed, int waitSeconds, int status, boolean isCountdown,
            String caption, String distanceText, String timeText) {
        // tariffName here is the parameter, not the static field.
        Order currentOrder = orderState.order;
        // No active order, or one without an id, sends nothing, since every payload below is keyed
        // by that id.
        if (currentOrder == null || currentOrder.getId() == null) {
            return;
        }
        // Cost is passed on in hundredths
        long costValue = cost.setScale(2, RoundingMode.HALF_DOWN).unscaledValue().longValue();
        TaximeterData data = new TaximeterData(orderState.order.getId(), isCountdown, isPaused, isRunning, speed,
                costValue, distance, tripTime, waitTime, waitSeconds, status, distanceText, timeText, tariffName);
        for (TaximeterCallback callback : (ArrayList<TaximeterCallback>) taximeterListeners.getBroadcastItems()) {
            try {
                callback.onTaximeterData(orderState.order.getId(), data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        taximeterListeners.finishBroadcast();
        Bundle bundle = new Bundle();
        bundle.putInt("orderId", orderState.order.getId());
        bundle.putParcelable("data", data);
        // State 5 broadcasts the same data with the order id.
        broadcaster.send("SkatServiceState", 5, bundle, true);
    }

    public void updateOrder(Order order) {
        // Saves the order before announcing it.
        notifyOrderUpdated(order, true);
    }

    public void notifyOrderUpdated(Order order, boolean save) {
        // Extras are filled before saving; while the taximeter counts this running order, its
        // tariff values are merged in.
        loadOrderExtras(order);
        if (save) {
            database.orders.updateOrder(order);
        }
        Order activeOrder = getRunningOrder();
        Order taximeterOrder = taximeter.getData().state.order;
        if (taximeter.isRunning() && activeOrder != null && activeOrder.getId().equals(order.getId()) && taximeterOrder != null) {
            order.setTariffValues(order.mergeTariffValues(taximeterOrder.getTariffValues(taximeter.getData().counters.rate)));
        }
        for (OrderCallback callback : (ArrayList<OrderCallback>) orderListeners.getBroadcastItems()) {
            try {
                callback.onOrderChanged(order);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();
        // The order screens (addOrderListener) follow their order's changes.
        for (SkatOrderCallback callback : (ArrayList<SkatOrderCallback>) orderIdCallbacks.getBroadcastItems()) {
            try {
                callback.onOrderUpdated(order);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderIdCallbacks.finishBroadcast();
        Bundle bundle = new Bundle();
        bundle.putInt("orderId", order.getId());
        bundle.putParcelable("order", order);
        // post rather than send; state 10 carries the order id and order, then all stored orders
        // are reloaded.
        broadcaster.post("SkatServiceState", 10, bundle);
        reloadOrders();
    }

    public boolean hasActiveOrder() {
        // Not synchronized.
        return orderState.order != null;
    }

    public void sendCountdown(int seconds) {
        // Only before the taximeter runs and with countdown enabled; seconds go out negated as
        // waitSeconds, e.g. 30 gives -30, and an active order is needed.
        if (!taximeter.isRunning() && !taximeter.getData().settings.countdownDisabled) {
            TaximeterData data = new TaximeterData(orderState.order.getId(), false, false, false, 0.0F, 0L, 0.0F,
                    0, 0, -seconds, 0, "0", "0", "");
            for (TaximeterCallback callback : (ArrayList<TaximeterCallback>) taximeterListeners.getBroadcastItems()) {
                try {
                    callback.onTaximeterData(orderState.order.getId(), data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            taximeterListeners.finishBroadcast();
            Bundle bundle = new Bundle();
            bundle.putInt("orderId", orderState.order.getId());
            bundle.putParcelable("data", data);
            broadcaster.send("SkatServiceState", 5, bundle, true);
        }
    }

    /**
     * Removes pending orders up to the first one that has not timed out yet and returns that one.
     */
    public PendingOrder pollPendingOrder() {
        boolean empty = pendingOrders.isEmpty();
        // Checked without the lock as a fast exit.
        PendingOrder order = null;
        if (empty) {
            return null;
        }
        synchronized (pendingOrders) {
            long currentTimeMillis = System.currentTimeMillis();
            List handledIds = new ArrayList<>();
            // Each visited entry is removed and its alarm cancelled, the returned one included,
            // and expired ones are dropped. With A expired, B live and C after it in iteration
            // order, A and B go and B is returned.
            for (Map.Entry entry : (Set<Map.Entry>) pendingOrders.entrySet()) {
                PendingOrder pendingOrder = (PendingOrder) entry.getValue();
                handledIds.add((Integer) entry.getKey());
                PendingOrderAlarm.cancel(this, (Integer) entry.getKey());
                if (pendingOrder.getMode() == 2) {
                    checkOrderTimeout(null, 0L);
                }
                if (pendingOrder.getTimeoutTimestamp() >= currentTimeMillis) {
                    order = pendingOrder;
                    break;
                }
            }
            for (Integer orderId : (List<Integer>) handledIds) {
                pendingOrders.remove(orderId);
            }
            return order;
        }
    }

    /**
     * The rates' name that the login carries (null before any rates came).
     */
    public String getLastTariff() {
        return tariffName;
    }

    /**
     * The preference listener: a changed server or login makes the service connect again.
     */
    private void initComponents() {
        registerPreferenceListener();
    }

    /**
     * The stored orders go to their listeners and the orders' alert.
     */
    private void startWork() {
        reloadOrders();
    }

    /**
     * A session is up again: the reconnect back-off starts over and no wake-up alarm is needed.
     */
    private void onSessionRestored() {
        reconnectDelaySec = 5;
        AlarmHelper.cancel(this);
    }

    /**
     * A pre-order offered (RO).
     */
    private void onPreliminaryOrderReceived() {
        soundPlayer.play("roSound");
    }

    /**
     * Marks an order that the dispatcher gave the driver, rather than offered to take.
     */
    private void setRequestedDispatchMode(Order order) throws JSONException {
        // JSONObject.put returns the object, so the call chains; the JSONException comes from put.
        order.setValues(new JSONObject().put("dispatchMode", "requested"));
    }

    /**
     * Asks the driver about the order now, in the given mode (4: a pre-order to confirm).
     */
    private void scheduleReminder(Order order, int mode) {
        // Mode 4 with the default timeout from timeselect_timeout.
        requestOrder(order, mode);
    }

    /**
     * The taximeter's listeners get the order it counts now.
     */
    public void notifyTaximeterStarted(Order order) throws RemoteException {
        notifyTaximeterOrder(order);
    }

    /**
     * The name of a loaded extra, or null.
     */
    private String getExtraName(int globalId) {
        // Reads through getGlobalExtra, so it waits for the service monitor.
        GlobalExtra extra = getGlobalExtra(globalId);
        return extra != null ? extra.getName() : null;
    }
}
