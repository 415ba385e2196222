package su.zenlebex.client305_MVGroupTechnologics.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.SoundPlayer;
import app.ui.ConnectionManager;
import app.ui.DateUtils;
import app.ui.LocationController;
import app.ui.Logger;
import app.ui.PasswordCrypto;
import app.ui.StringUtils;
import chat.ChatNotifier;
import db.ChatMessageData;
import db.OrderRecord;
import messaging.MessageSender;
import monitoring.Monitor;
import notifications.NotificationManager2;
import overlay.OverlayHelper;
import skat.connection.SkatClient;
import storage.DatabaseHelper;
import taximeter.Taximeter;
import validation.OrderValidator;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Article;
import su.zenlebex.client305_MVGroupTechnologics.model.BonusAccount;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMember;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMessage;
import su.zenlebex.client305_MVGroupTechnologics.model.Client;
import su.zenlebex.client305_MVGroupTechnologics.model.FreeOrder;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.OrderExtra;
import su.zenlebex.client305_MVGroupTechnologics.model.Place;
import su.zenlebex.client305_MVGroupTechnologics.model.PriorityLevel;
import su.zenlebex.client305_MVGroupTechnologics.model.Profile;
import su.zenlebex.client305_MVGroupTechnologics.model.Rate;
import su.zenlebex.client305_MVGroupTechnologics.model.RegionPolygon;
import su.zenlebex.client305_MVGroupTechnologics.model.SkatCommand;
import su.zenlebex.client305_MVGroupTechnologics.model.User;
import su.zenlebex.client305_MVGroupTechnologics.service.connection.SkatException;

/**
 * Background service that keeps the server connection, turns commands into order, region, chat and
 * account state, and broadcasts that state to registered callbacks.
 */
public class SkatService extends Service implements Monitor.Listener, LocationController.LocationCallback {
    public static String ratesHeader;
    public OrderState orderState;
    private Toast toast;
    public OrderDispatcher orderDispatcher;
    protected boolean rateRegionsEnabled;
    protected Integer orderStatus;
    private String sessionToken;
    private Double sessionRate;
    private JSONObject sessionProfile;
    private StateWatcher stateWatcher;
    public ChatHandler chatHandler;
    private Thread thread;
    public SkatClient connection;
    private Monitor monitor;
    private GpsTracker.Listener gpsListener;
    public Location lastLocation;
    private Location previousLocation;
    public Version serverVersion;
    private PowerManager.WakeLock wakeLock;
    private int pingCount;
    private int reconnectCount;
    public OverlayHelper overlayHelper;
    public NotificationManager2 notificationManager;
    public Taximeter taximeter;
    public MessageSender broadcaster;
    public TaximeterNotStartedNotificator notStartedNotificator;
    public SoundPlayer soundPlayer;
    public ConnectionManager connectionManager;
    public OfflineOrderHandler offlineOrderHandler;
    public DatabaseHelper database;
    private Geocoder geocoder;
    public SharedPreferences preferences;
    private String cachedText;
    public int connectionState = 1;
    private boolean started = false;
    /**
     * Each manager is opened with beginBroadcast and must be closed with finishBroadcast. Every
     * loop therefore catches per callback so that the close is always reached.
     */
    public final BroadcastManager stateCallbacks = new BroadcastManager();
    public final BroadcastManager orderCallbacks = new BroadcastManager();
    public final BroadcastManager regionCallbacks = new BroadcastManager();
    public final BroadcastManager carCallbacks = new BroadcastManager();
    public final BroadcastManager freeOrderCallbacks = new BroadcastManager();
    public final BroadcastManager orderIdCallbacks = new BroadcastManager();
    public final BroadcastManager chatCallbacks = new BroadcastManager();
    public final BroadcastManager balanceCallbacks = new BroadcastManager();
    public final BroadcastManager promisedPaymentCallbacks = new BroadcastManager();
    public final BroadcastManager articleCallbacks = new BroadcastManager();
    public final BroadcastManager checkCallbacks = new BroadcastManager();
    /**
     * Created with the thread that constructs the service, so posted runnables such as the SSL
     * toast and onRatesLoaded run on that thread.
     */
    public Handler handler = new Handler();
    public boolean regionsEnabled = false;
    protected boolean autoReconnect = true;
    protected boolean ratesEnabled = false;
    public List<String> smsTemplates = new ArrayList<>();
    private final Map pendingOrders = new HashMap<>();
    public boolean sessionActive = false;
    protected int errorCount = 0;
    private AtomicBoolean busyFlag = new AtomicBoolean(false);
    public AtomicBoolean connectionRequired = new AtomicBoolean(false);
    public int lastIndex = 0;
    public String lastMessage = "";
    /**
     * Receives every command that reaches the end of handleCommand.
     */
    public RemoteCallbackList commandCallbacks = new RemoteCallbackList<>();
    private CommandParser commandParser = new CommandParser();
    public boolean confirmed = false;
    public int adsCount = 0;
    public boolean ready = false;
    public int prepaidTime = 0;
    public CheckDialog checkDialog = null;
    private BonusAccount bonusAccount = null;
    private String appVersion = "0";
    public List<String> serverFeatures = new ArrayList<>();
    public boolean orderUpdatePending = false;
    /**
     * CMPLTOK treats an order as preliminary when its id equals this value.
     */
    public Integer closingOrderId = null;
    public long lastPingTime = 0L;
    /**
     * Keeps insertion order, and lookups happen under a lock on this map.
     */
    public final Map<Integer, RegionInfo> regions = new LinkedHashMap<>();
    public Integer queuePosition = null;
    public Integer queueSize = null;
    /**
     * Default wait in minutes, refreshed from the taximeter after order details. Status 11 uses it
     * for the wait restart.
     */
    public int waitMinutes = 10;
    /**
     * Minutes sent with confirmations; CFRM overwrites it.
     */
    public Integer confirmedTimeMinutes = 1;
    private String[] booleanSettingKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};
    public boolean newResordProtocol = false;
    private Date lastCheckDate = null;
    private int checkInterval = 60;
    public User user = null;
    private Map banReasons = new HashMap<>();
    public boolean banned = false;
    /**
     * Replayed after the next SID and then cleared.
     */
    public List<Intent> pendingIntents = new ArrayList<>();
    public int activeProfileId = 0;
    public List<Profile> profiles = new ArrayList<>();
    public SparseArray<Profile> profilesById = new SparseArray<>();
    private boolean stopped = false;

    /**
     * Installs the single command listener on connection, replacing any listener set before. It
     * must run after connection is assigned. Each SkatCommand is tested against every name in turn
     * rather than through else-if, so only the block whose name matches does work. The command is
     * then forwarded to commandCallbacks. Any return inside a block ends handleCommand early, so
     * that command is never forwarded.
     */
    private void registerCommandListener() {
        CommandListener listener = new CommandListener() {

            // Arguments are positional strings. Reading an index past the end throws
            // IndexOutOfBoundsException, and a bad number throws NumberFormatException. Both reach
            // the catch in onCommand, which drops the rest of the handling and the forwarding for
            // that command.
            private void handleCommand(SkatCommand command) throws Exception {
                // Version and features are cleared first so a failed parse leaves them empty
                // instead of stale.
                if (command.is("SERVERINFO")) {
                    serverVersion = null;

                    serverFeatures.clear();

                    try {
                        JSONObject serverInfo = new JSONObject((String) command.getArgs().get(0));

                        String serverVersionSemver = serverInfo.getString("version");

                        // Only JSON errors are caught here. An invalid semantic version throws a
                        // different exception that ends handling in onCommand.
                        serverVersion = Version.valueOf(serverVersionSemver);

                        FirebaseCrashlytics.getInstance().setCustomKey("server_version", serverVersionSemver);

                        // Without "features" the version stays set while the feature list is
                        // empty, so hasFeature checks such as cmd.dordsjson fail.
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

                if (command.is("PROFILESTATUS") || command.is("GETPROFILESTATUS")) {

                    String statusInfo = (String) command.getArgs().get(0);

                    try {
                        JSONObject statusObj = new JSONObject(statusInfo);
                        // -1 marks a missing active profile, and profileName is then null.
                        activeProfileId = statusObj.optInt("active", -1);

                        JSONArray available = statusObj.getJSONArray("available");

                        List<Profile> newProfiles = new ArrayList<>();

                        // profilesById is cleared before parsing, but profiles is swapped only
                        // after every entry parses. A failure midway leaves the map holding just
                        // the entries read so far.
                        profilesById.clear();
                        for (int idx = 0; idx < available.length(); idx++) {
                            Profile p = new Profile(available.getJSONObject(idx));
                            newProfiles.add(p);
                            profilesById.put(p.getId(), p);
                        }

                        profiles = newProfiles;

                        Profile p = profilesById.get(activeProfileId);

                        String profileName = activeProfileId != -1 && p != null ? p.getName() : null;

                        // Profile switching is offered only when more than one profile is
                        // available.
                        boolean changeEnabled = profiles.size() > 1;

                        // Оповещаем внешние приложения о смене активного профиля
                        Bundle profileBundle = new Bundle();
                        profileBundle.putString("profile", p != null ? p.toJson().toString() : null);
                        profileBundle.putString("profileName", profileName);
                        profileBundle.putBoolean("profileChangeEnabled", changeEnabled);

                        broadcaster.broadcast("SkatServiceState", 3, profileBundle, true);
                        // Regions are requested again after each profile status.
                        sendMessage("$RGNS");

                    } catch (JSONException e) {
                        Logger.error("skat", "Unable to retrieve profile data");
                    }
                }

                if (command.is("SID")) {

                    connection.resetRetries();

                    // 3 means connected to the backup server, 2 the primary. connectionState
                    // starts at 1.
                    setConnectionState(connection.isBackupServer() ? 3 : 2);

                    // Сохраняем идентификатор сессии в настройках
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("sid", (String) command.getArgs().get(0));

                    editor.apply();

                    // A self-created order that the server has not yet registered is sent again as
                    // $DORD with the current tariff id. Rate id 7 gives
                    // {"attributes":{"tariff":{"id":7}}}. The DORD reply then rewrites its id.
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
                    broadcaster.broadcast("SkatServiceState", 8, bundle, true);

                    SkatService.getProfileLoader(SkatService.this).reloadProfile();

                    Logger.debug("skat",
                            "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0448\u0430\u0431\u043b\u043e\u043d\u043e\u0432 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439");
                    sendMessage("$GETSMSTMPLTS");

                    sendCommand("GETPROFILESTATUS", "");

                    if (regionsEnabled) {
                        Logger.debug("skat",
                                "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                        sendMessage("$GETRGNS");
                    }

                    if (ratesEnabled) {
                        Logger.debug("skat",
                                "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0442\u0430\u0440\u0438\u0444\u044b");
                        sendMessage("$GETRTS");
                    }

                    // Order times are requested only while none are cached. An ORDERTIMES reply
                    // stores them under orderTimeChoose.
                    String orderTimeChoose = preferences.getString("orderTimeChoose", "");

                    if (StringUtils.isEmpty(orderTimeChoose)) {
                        sendMessage("$GETORDERTIMES");
                    }

                    if (rateRegionsEnabled) {
                        sendMessage("$GETRATEREGIONS");
                    }

                    // Запрашиваем настройки
                    if (preferences.getString("ping_timeout", "").equals("")) {
                        sendMessage("$GETSETTINGS");
                    }

                    sendMessage("$RGNS");
                    sendMessage("$BLNC");
                    sendMessage("$GETADS");
                    sendMessage("$BONUSACCOUNT");
                    sendMessage("$GETBUSYSTATE");
                    sendMessage("$GETPREPAIDDATE");
                    sendMessage("$GETEXTRAS");

                    // Запрашиваем полигоны районов
                    connection.send("$GETPOLYGONS");

                    offlineOrderHandler.onSessionStarted();

                    // For the order in progress, its status is re-synced. When the taximeter is
                    // running a metered, non-fixed rate, the tariff is also resent, e.g.
                    // "$CHRATE;1234;7".
                    Integer regId = orderState.getRegId();

                    if (regId != null) {
                        sendMessage("$GETORDSTATUS;" + regId);

                        if (taximeter.isRunning() && taximeter.getRate() != null
                                && !taximeter.getRate().isFixed() && taximeter.getRate().isMetered()) {
                            sendMessage(String.format(Locale.ENGLISH, "$CHRATE;%s;%s",
                                    regId,
                                    Integer.valueOf(taximeter.getRateId())));
                        }
                    }

                    for (OrderRecord item : (List<OrderRecord>) database.orders.getAttached()) {
                        sendMessage(String.format("$CHATHISTORY;%s;%s", item.id, "order"));
                    }

                    // Отправляем незарегистрированные самостоятельные заказы на сервер
                    List unregistered = database.orders.getUnregistered();
                    Logger.debug("skat",
                            "\u041a\u043e\u043b-\u0432\u043e \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0445 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u0437\u0430\u043a\u0430\u0437\u043e\u0432: "
                            + unregistered.size());

                    // Self-created orders kept offline are uploaded in JSON when the server lists
                    // cmd.dordsjson, and in the pipe format otherwise. DORDSOK clears them, so
                    // until it arrives they are resent every session.
                    if (unregistered.size() > 0) {
                        ArrayList<String> lines = new ArrayList<>();

                        if (hasFeature("cmd.dordsjson")) {
                            try {
                                JSONArray array = new JSONArray();

                                // Each entry becomes
                                // {"attributes":{"fare":..,"distance":..,"tariff":{"id":..},"time":{"standing":..,"registered":..}}}.
                                // tariff is left out when the tariff id is null.
                                for (OrderRecord item : (List<OrderRecord>) unregistered) {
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
                                    time.put("registered", StringUtils.formatDate(item.registered));
                                    attributes.put("time", time);

                                    JSONObject wrapper = new JSONObject();
                                    wrapper.put("attributes", attributes);
                                    array.put(wrapper);
                                }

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
                                // "1000|250.50|12|300". The fare's decimal separator follows the
                                // device's default locale. %d requires distance and standing to be
                                // integral types.
                                lines.add(String.format("%s|%.2f|%d|%d", Long.valueOf(item.registered.getTime() / 1000L),
                                        item.taximeterData.fare, item.distance, item.standing));
                            }

                            // Entries are joined with ';', as in
                            // "$DORDS;1000|250.50|12|300;1060|90.00|3|0".
                            sendMessage("$DORDS;" + Joiner.on(';').join(lines));
                        }
                    }

                    onSessionRestored();

                    // Intents that arrived before the session existed are replayed once, then
                    // cleared so the next SID does not repeat them.
                    if (pendingIntents != null && pendingIntents.size() > 0) {
                        for (Intent intent : pendingIntents) {
                            handleIntent(intent);
                        }

                        pendingIntents.clear();
                    }
                }

                // The server asked for a reconnect. The link is always dropped but reopened only
                // while connectionRequired is set, and a failed connect is only printed.
                if (command.is("KICK")) {
                    Logger.debug("skat",
                            "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f");

                    connection.disconnect();

                    if (connectionRequired.get()) {
                        try {
                            connection.connect();
                        } catch (SkatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.debug("skat", "Connection is not required");
                    }
                }

                if (command.is("PREPAIDTIME")) {
                    prepaidTime = Integer.parseInt((String) command.getArgs().get(0));

                    for (ServiceStateCallback callback : (ArrayList<ServiceStateCallback>) stateCallbacks.beginBroadcast()) {
                        try {
                            callback.onPrepaidTime(prepaidTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    stateCallbacks.finishBroadcast();
                }

                // Token and rate are reset first so a reply without arguments clears the old
                // session. When any argument is present, argument 1 must be a number.
                if (command.is("REQUEST_SESSION_INIT")) {
                    SkatService.setSessionToken(SkatService.this, "");
                    SkatService.setSessionRate(SkatService.this, 0.0);

                    if (command.getArgs().size() > 0) {
                        SkatService.setSessionToken(SkatService.this, (String) command.getArgs().get(0));
                        SkatService.setSessionRate(SkatService.this, Double.valueOf((String) command.getArgs().get(1)));
                    }

                    if (command.getArgs().size() > 2) {
                        String profileInfo = (String) command.getArgs().get(2);

                        try {
                            // A malformed profile is logged and not stored, and onSessionInit
                            // still runs.
                            SkatService.setSessionProfile(SkatService.this, new JSONObject(profileInfo));
                        } catch (JSONException e) {
                            Logger.error("skat", "Unable to retrieve profile data");
                        }
                    }

                    onSessionInit();
                }

                if (command.is("EXTRAS")) {

                    Logger.debug("skat",
                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u0434\u043e\u043f.\u0443\u0441\u043b\u0443\u0433\u0438");

                    // The raw extras are stored first and then loaded back from storage.
                    SkatService.setExtrasData(SkatService.this, (String) command.getArgs().get(0));

                    loadExtras(SkatService.getExtrasData(SkatService.this));
                }

                // Reading the shared polygon list is guarded by its own lock.
                if (command.is("POLYGONS")) {
                    Logger.debug("skat",
                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u043f\u043e\u043b\u0438\u0433\u043e\u043d\u044b \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                    String command2 = (String) command.getArgs().get(0);

                    List regionPolygons = SkatService.getRegionPolygons(SkatService.this);

                    synchronized (regionPolygons) {
                        // A null payload returns inside the lock, skipping auto-registration and
                        // forwarding.
                        if (command2 == null) {
                            return;
                        }

                        try {
                            JSONArray polygonList = new JSONArray(command2);

                            // Polygons are cleared only after the outer array parses. A bad
                            // element midway leaves a partial list, and auto-registration still
                            // runs.
                            regionPolygons.clear();

                            for (int idx = 0; idx < polygonList.length(); idx++)
                                regionPolygons.add(new RegionPolygon(polygonList.getJSONObject(idx)));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    checkAutoRegistration(false);
                }

                if (command.is("BINDOK")) {
                    Logger.debug("skat",
                            "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u0437\u0430\u043a\u0430\u0437\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c");
                    // Binding confirmed: the order becomes server-owned, accepted and status 2.
                    // The saved instance is the one broadcast.
                    int orderId = Integer.parseInt((String) command.getArgs().get(0));

                    Order order = database.orders.findOrder(orderId);

                    if (order != null) {
                        order.setFromServer(true);
                        order.setAccepted(true);
                        order.setStatus(2);

                        order = database.orders.save(order);

                        notifyOrderUpdated(order, false);
                    }
                }

                if (command.is("BUSYSTATE")) {
                    // Any value except "0" means busy.
                    boolean isBusy = !((String) command.getArgs().get(0)).equals("0");
                    boolean isSystemBusy = false;

                    if (command.getArgs().size() > 1) {
                        JSONArray busyExtras;
                        try {
                            busyExtras = new JSONArray((String) command.getArgs().get(1));

                            // System busy means more extra entries than the driver's own flag
                            // accounts for. Busy with two entries, or free with one, gives true,
                            // and busy with one gives false.
                            if (busyExtras.length() > (isBusy ? 1 : 0))
                                isSystemBusy = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isBusy", isBusy);
                    bundle.putBoolean("isSystemBusy", isSystemBusy);
                    broadcaster.broadcast("SkatServiceState", 1, bundle, true);
                }

                // The regions file is rewritten on every list. A line without a comma is prefixed
                // with its 1-based position, so a third line "X" becomes "3,X".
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

                    // Regions are reloaded even after a write error, so they read whatever part of
                    // the file was written.
                    SkatService.loadRegions(SkatService.this);
                    taximeter.regions.reload();
                }

                if (command.is("ORDONRUNJSON")) {
                    Logger.debug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                    try {
                        Order order = new Order((String) command.getArgs().get(0));
                        order.setFromServer(true);
                        setRequestedDispatchMode(order);

                        // The active flag is "1" in argument 1 and false when that argument is
                        // absent. The order is stored before the dispatcher sees it.
                        boolean savedActive = command.getArgs().size() > 1
                                ? ((String) command.getArgs().get(1)).equals("1") : false;

                        Logger.debug("SkatService",
                                "\u041f\u0440\u0438\u0448\u0435\u043b \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                        database.orders.store(order.data);
                        orderDispatcher.onOrderOnRun(order, savedActive);

                    } catch (Exception e) {
                        Logger.error("skat",
                                "\u041d\u0435 \u0423\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0437\u0430\u043a\u0430\u0437\u0435 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                    }

                }

                if (command.is("ORDJSON")) {
                    Logger.debug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432 JSON");
                    confirmed = false;

                    synchronized (orderState) {
                        Order order = new Order((String) command.getArgs().get(0));
                        order.setFromServer(true);

                        // A new order is accepted only when there is no active order, or when the
                        // active one is pending and carries the same id (a re-delivery). Anything
                        // else is rejected as BUSY.
                        if (hasActiveOrder() && (!orderState.order.isPending()
                                || !order.getId().equals(orderState.order.getId()))) {
                            // Уже есть активный заказ, отклоняем новый
                            Logger.debug("skat", "Order is active. Ignoring");

                            if (lastLocation != null) {
                                // Locale.ENGLISH keeps '.' as the decimal separator. %f prints six
                                // decimals, so 1.5 becomes 1.500000. Longitude goes before
                                // latitude.
                                sendMessage(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY;%f;%f", order.getId(),
                                        Double.valueOf(lastLocation.getLongitude()),
                                        Double.valueOf(lastLocation.getLatitude())));
                            } else
                                sendMessage(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY", order.getId()));

                            // The notification and crash report fire only when a pending order is
                            // displaced by a different id.
                            if (orderState.order.isPending()) {
                                showNotification(102, String.format(getString(R.string.already_on_order),
                                        order.getId(), orderState.order.getId()));

                                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.ENGLISH,
                                        "Bookings. Reject %d. Already on %d",
                                        order.getId(),
                                        orderState.order.getId())));
                            }
                        } else {
                            // State is reset before the new order is stored and set, so nothing
                            // from the previous order carries over.
                            orderState.reset();
                            database.orders.store(order.data);
                            setOrder(order);
                        }
                    }
                }

                if (command.is("ORDCH")) {
                    Integer regId = Integer.valueOf((String) command.getArgs().get(0));

                    Logger.debug("SkatService", String.format(Locale.US,
                            "\u0417\u0430\u043a\u0430\u0437 %d \u0438\u0437\u043c\u0435\u043d\u0435\u043d \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435",
                            regId));

                    Order oldOrder = database.orders.findOrder(regId);

                    if (oldOrder != null) {

                        Order newOrder = new Order((String) command.getArgs().get(1));

                        // hasChanges is read before any setter runs on newOrder.
                        boolean hasChanges = newOrder.hasChanges();

                        newOrder.setFromServer(true);
                        newOrder.setAccepted(oldOrder.isAccepted());

                        // A missing server status keeps the local one. A local status of 4, or any
                        // started status, also wins over the server's, so an edit never moves a
                        // trip in progress backwards.
                        if (newOrder.getStatus() == null)
                            newOrder.setStatus(oldOrder.getStatus());
                        else if (oldOrder.getStatus() != null
                                && (oldOrder.getStatus().intValue() == 4 || OrderValidator.isStarted(oldOrder.getStatus()))) {
                            newOrder.setStatus(oldOrder.getStatus());
                        }

                        if (newOrder.getConfirmedAt() == null) {
                            newOrder.setConfirmedAt(oldOrder.getConfirmedAt());
                        }

                        if (newOrder.getTimeNotifiedAt() == null) {
                            newOrder.setTimeNotifiedAt(oldOrder.getTimeNotifiedAt());
                        }

                        if (newOrder.getOnPlaceNotifiedAt() == null) {
                            newOrder.setOnPlaceNotifiedAt(oldOrder.getOnPlaceNotifiedAt());
                        }

                        // A metered fixed rate gets its standing rate from the taximeter's rate
                        // with the same id.
                        if (newOrder.hasRate() && newOrder.getRate().isMetered() && newOrder.getRate().isFixed()) {
                            newOrder.getRate().setStandingRate(taximeter.findRate(newOrder.getRate().getId()));
                        }

                        // Only the active order is pushed into the taximeter. The change sound
                        // plays only when the edit flagged changes.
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

                        updateOrder(newOrder);
                    }
                }

                // The offline handler may take the whole JSON first, and nothing below runs if it
                // does.
                if (command.is("EXCHANGEORDERDETAILS")) {

                    Logger.debug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430 \u0441 \u0431\u0438\u0440\u0436\u0438");

                    if (!offlineOrderHandler.handleDetails((String) command.getArgs().get(0))) {
                        synchronized (orderState) {
                            try {
                                JSONObject orderData = new JSONObject((String) command.getArgs().get(0));

                                Order order;

                                if (hasActiveOrder() && orderState.order.getId().equals(orderData.getInt("orderId"))) {
                                    order = orderState.order;
                                } else {
                                    order = null;
                                }

                                if (order == null)
                                    order = database.orders.findOrder(orderData.getInt("orderId"));

                                if (order != null) {
                                    order.update(orderData);
                                    order.setFromServer(true);

                                    if (hasActiveOrder()) {
                                        // Details for an order that is not active are only stored.
                                        // The return skips the timers and the forwarding.
                                        if (!orderState.order.getId().equals(order.getId())) {
                                            database.orders.store(order.data);
                                            return;
                                        }

                                        if (order.getStatus().intValue() == 10) {
                                            orderState.startWaitingTimer();
                                        }

                                        if (order.getStatus().intValue() == 3
                                                || order.getStatus().intValue() == 11) {
                                            // Statuses 3 and 11 restart the wait from the rate's
                                            // minutes, so 5 minutes gives 300 seconds. Status 11
                                            // and status 10 also start the waiting timer.
                                            orderState.restartWaitTime(order.getRate().getWaitMinutes() * 60, true);

                                            if (order.getStatus().intValue() == 11) {
                                                orderState.startWaitingTimer();
                                            }
                                        }
                                    } else {
                                        setActiveOrder(order, true);
                                    }

                                    orderState.save();
                                    waitMinutes = taximeter.getWaitMinutes();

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

                // Layout by index: 0 reg id, 1 rate id, 2-3 source address and details, 4-5
                // destination address and details, 6 client name, 7 comment, 8-9 source lon/lat,
                // 10-11 destination lon/lat, 12 memorize, 13 description, 14 standing fare id,
                // 15-16 zones, 17-18 place markups, 19 order markup, 20 extras JSON, 21 status, 22
                // wait minutes. Indexes 0 to 5 are required.
                if (command.is("ORDDETAILS")) {
                    Logger.debug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430");

                    Integer regId = Integer.valueOf((String) command.getArgs().get(0));

                    // Only the id in argument 0 is offered to the offline handler here. If it
                    // takes the command, nothing below runs.
                    if (!offlineOrderHandler.handleDetails((String) command.getArgs().get(0))) {
                        synchronized (orderState) {
                            Order order;

                            // The active order's own instance is updated in place, so orderState
                            // sees the new details without being reassigned.
                            if (hasActiveOrder() && orderState.order.getId().equals(regId)) {
                                order = orderState.order;
                            } else {
                                order = null;
                            }

                            if (order == null) {
                                order = database.orders.findOrder(regId);
                            }

                            if (order != null) {
                                order.setFromServer(true);

                                Logger.debug("skat",
                                        "\u0414\u043b\u0438\u043d\u0430 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432: "
                                        + command.getArgs().size());

                                String cargo = "";
                                String name = "";
                                String rateId = (String) command.getArgs().get(1);

                                // A missing name or comment is written as "", which clears the
                                // client name and comment held before.
                                if (command.getArgs().size() > 6) {
                                    name = (String) command.getArgs().get(6);
                                }

                                order.setComment(command.getArgs().size() > 7 ? (String) command.getArgs().get(7) : cargo);

                                Client client = order.getClient();

                                if (client == null) client = new Client();

                                client.setName(name);
                                order.setClient(client);

                                Place from = order.getSource();

                                if (from == null) from = new Place();

                                from.setAddress((String) command.getArgs().get(2));
                                from.setDetails((String) command.getArgs().get(3));

                                Place to = order.getDestination();

                                if (to == null) to = new Place();

                                to.setAddress((String) command.getArgs().get(4));
                                to.setDetails((String) command.getArgs().get(5));

                                // Coordinates come in lon/lat pairs. Once index 8 exists, index 9
                                // is read too, so a list ending right after index 8 throws. A
                                // missing pair resets both values to 0.0.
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
                                    from.setZone((String) command.getArgs().get(15));
                                }

                                if (command.getArgs().size() > 16) {
                                    to.setZone((String) command.getArgs().get(16));
                                }

                                // A markup ending in '%' is a percentage with the sign stripped,
                                // so "15%" gives 15 as a percent. Any other text is an absolute
                                // amount, so "50" gives 50. Empty fields are skipped, and text
                                // that is not a number throws from BigDecimal.
                                if (command.getArgs().size() > 17 && !StringUtils.isEmpty((String) command.getArgs().get(17))) {
                                    if (((String) command.getArgs().get(17)).endsWith("%")) {
                                        from.setMarkupPercent(new BigDecimal(((String) command.getArgs().get(17))
                                                .substring(0, ((String) command.getArgs().get(17)).length() - 1)));
                                    } else {
                                        from.setMarkup(new BigDecimal((String) command.getArgs().get(17)));
                                    }
                                }

                                if (command.getArgs().size() > 18 && !StringUtils.isEmpty((String) command.getArgs().get(18))) {
                                    if (((String) command.getArgs().get(18)).endsWith("%")) {
                                        to.setMarkupPercent(new BigDecimal(((String) command.getArgs().get(18))
                                                .substring(0, ((String) command.getArgs().get(18)).length() - 1)));
                                    } else {
                                        to.setMarkup(new BigDecimal((String) command.getArgs().get(18)));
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

                                if (command.getArgs().size() > 20 && !StringUtils.isEmpty((String) command.getArgs().get(20))) {
                                    try {
                                        // Extras are cleared before the JSON is parsed, so a
                                        // malformed extras field leaves the order with no extras
                                        // at all.
                                        order.clearExtras();

                                        JSONArray extrasJSON = new JSONArray((String) command.getArgs().get(20));

                                        for (int idx = 0; idx < extrasJSON.length(); idx++) {
                                            JSONObject extra = extrasJSON.getJSONObject(idx);
                                            OrderExtra orderExtra = new OrderExtra(extra);

                                            // An extra that carries only a rate id has its rate
                                            // resolved from the taximeter. An extra with a global
                                            // id above 0 takes its name from the loaded extras
                                            // list.
                                            if (orderExtra.getRateId() != null
                                                    && orderExtra.getRate() == null) {
                                                orderExtra.setRate(taximeter.findRate(orderExtra.getRateId()));
                                            }

                                            if (orderExtra.getGlobalId() > 0) {
                                                orderExtra.setName(getExtraName(orderExtra.getGlobalId()));
                                            }

                                            order.addExtra(orderExtra);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                order.setSource(from);
                                order.setDestination(to);

                                // An existing rate is kept, otherwise the rate is looked up by id,
                                // otherwise an empty Rate is used. The rate id from argument 1 is
                                // stored in every case.
                                Rate rate = order.getRate();

                                if (rate == null)
                                    rate = taximeter.findRate(rateId);

                                if (rate == null) rate = new Rate();

                                order.setRate(rate);
                                order.setRateId(rateId);

                                Logger.debug("skat",
                                        "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c \u0434\u0435\u0442\u0430\u043b\u0438 \u0432 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438");

                                // The server status fills in only when the order has none. Every
                                // status except 1 and 5 also marks the order accepted.
                                if (order.getStatus() == null && command.getArgs().size() > 21
                                        && !StringUtils.isEmpty((String) command.getArgs().get(21))) {
                                    int status = Integer.parseInt((String) command.getArgs().get(21));
                                    order.setStatus(status);

                                    if (status != 1 && status != 5)
                                        order.setAccepted(true);
                                }

                                // Details for an order that is not active are only stored, and the
                                // early return skips the taximeter setup and forwarding. From here
                                // on order.getStatus() must not be null.
                                if (hasActiveOrder()) {
                                    if (!orderState.order.getId().equals(regId)) {
                                        database.orders.store(order.data);
                                        return;
                                    }
                                } else {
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
                                // For a fixed rate, the standing fare from argument 14 is attached
                                // only while the taximeter is idle, so a running meter keeps its
                                // standing rate. Errors in this step are logged and handling goes
                                // on.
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
                                            + rate.getFixedCost());

                                    taximeter.setRate(rate);
                                } else if (!taximeter.isRunning()) {
                                    taximeter.selectRate(rate.getId(), true);
                                } else {
                                    Logger.debug("skat",
                                            "\u0422\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u0442\u0430\u0440\u0438\u0444 \u043d\u0435 \u043c\u0435\u043d\u044f\u0435\u043c");
                                }

                                orderState.save();
                                // waitMinutes is refreshed from the taximeter after the rate is
                                // set, because ORDST uses it when status 11 arrives.
                                waitMinutes = taximeter.getWaitMinutes();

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

                // The toast is posted to the main looper because Toast needs a looper thread.
                // finishOrder uses status 100.
                if (command.is("ORDPAY")) {
                    Integer orderId = Integer.valueOf((String) command.getArgs().get(0));
                    Order order;

                    if (orderState.order != null && orderId.equals(orderState.order.getId()))
                        order = orderState.order;
                    else
                        order = database.orders.findOrder(orderId);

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

                        finishOrder(order.getId(), order.isPreliminary(), 100);
                    } else Logger.debug("SkatService", String.format("Order with id = %s is not found", orderId));
                }

                if (command.is("CFRM")) {

                    final Integer orderId = Integer.valueOf((String) command.getArgs().get(0));

                    // The time from argument 1 is kept even when the id is not the active order,
                    // and later $CFRM resends reuse it.
                    if (command.getArgs().size() > 1) {
                        confirmedTimeMinutes = Integer.valueOf((String) command.getArgs().get(1));
                    }

                    if (hasActiveOrder() && orderId.equals(orderState.order.getId())) {
                        // Status 10 is not moved back to 2 by a confirmation.
                        if (orderState.order.getStatus().intValue() != 10)
                            orderState.setStatus(2);

                        orderState.order.setFromServer(true);
                        orderState.setConfirmed(true);
                        // Minutes become seconds, so 3 gives 180.
                        orderState.setWaitTime(confirmedTimeMinutes.intValue() * 60);

                        orderState.timerPending = false;

                        if (orderState.order.getStatus().intValue() == 10) {
                            orderState.startWaitingTimer();
                        }

                        orderState.save();

                        updateOrder(orderState.order);
                    }
                }

                // Status push for one order. The stored record is preferred, with the active
                // instance as fallback. Orders already finished are ignored.
                if (command.is("ORDST")) {
                    Integer regId = Integer.valueOf((String) command.getArgs().get(0));
                    int newStatusValue = Integer.parseInt((String) command.getArgs().get(1));
                    Integer newStatus = newStatusValue;

                    boolean isActive = orderState.order != null && regId.equals(orderState.order.getId());

                    Order order = database.orders.findOrder(regId);

                    if (order == null && isActive) order = orderState.order;

                    if (order != null && !order.isFinished()) {
                        boolean hasChanges = order.hasChanges();

                        // orderStatus is a field shared with ORDSTATUS and holds the status from
                        // before this update.
                        orderStatus = order.getStatus();

                        order.setFromServer(true);

                        synchronized (orderState) {
                            if (hasActiveOrder() && regId.equals(orderState.order.getId())) {
                                // A repeated status is dropped before any timer or sound runs.
                                if (orderStatus != null && orderStatus.equals(newStatus)) {
                                    Logger.debug("skat",
                                            "\u0421\u0442\u0430\u0442\u0443\u0441 \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
                                    return;
                                }

                                Logger.debug("skat", "Updating order status");

                                if (newStatusValue == 10 || newStatusValue == 11) {
                                    // Once the local status is 4, the earlier statuses 10 and 11
                                    // are ignored.
                                    if (orderStatus.intValue() == 4) {
                                        return;
                                    }

                                    if (newStatusValue == 11) {
                                        orderState.order.setOnPlaceNotifiedAt(new Date());
                                        // Status 11 restarts the wait with waitMinutes; the
                                        // default of 10 gives 600 seconds.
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
                                    // leaving cancelOrder to clean it up.
                                    cancelOrder(order.getId(), order.isPreliminary(), newStatus, hasChanges);
                                    return;
                                }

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
                                    database.orders.save(orderState.order);
                                }

                                // updateOrder below receives the active instance rather than the
                                // stored copy.
                                order = orderState.order;

                            } else {
                                Logger.debug("skat",
                                        "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
                                Logger.debug("skat",
                                        "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");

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

                                database.orders.save(order);

                                if (OrderValidator.isCancelled(newStatus)) {
                                    cancelOrder(order.getId(), order.isPreliminary(), newStatus, hasChanges);
                                }
                            }
                        }

                        // Final statuses are handled by finish and cancel paths, so no update is
                        // broadcast for them.
                        if (!OrderValidator.isFinal(newStatus))
                            updateOrder(order);
                    } else {
                        Logger.debug("skat", String.format("Order with id = %s not found", regId));
                    }
                }

                // Reconciles the active order with the status the server reports, for example in
                // reply to the $GETORDSTATUS sent when a session starts. Where the local status is
                // further along, the local step is sent again instead of taking the server's
                // value.
                if (command.is("ORDSTATUS")) {
                    int regIdValue = Integer.parseInt((String) command.getArgs().get(0));
                    Integer regId = regIdValue;
                    int newStatusValue = Integer.parseInt((String) command.getArgs().get(1));
                    Integer newStatus = newStatusValue;

                    boolean isActive = orderState.order != null && regId.equals(orderState.order.getId());

                    Order order = database.orders.findOrder(regIdValue);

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

                            // Cancellation and completion of the active order return before the
                            // reconciliation checks below, so those statuses are never answered
                            // with a resend.
                            if (OrderValidator.isCancelled(newStatus)) {
                                cancelOrder(order.getId(), order.isPreliminary(), newStatus, hasChanges);
                                return;
                            }

                            if (newStatusValue == 100) {
                                finishOrder(order.getId(), order.isPreliminary(), newStatus);
                                return;
                            }

                            // Local 7 against server 11: the client resends "$ORDST;<id>;7" and
                            // keeps its own status.
                            if (orderStatus.intValue() == 7 && newStatusValue == 11) {
                                Logger.debug("skat", "send 7 status to server");
                                sendMessage("$ORDST;" + orderState.order.getId() + ";7");
                                return;
                            }

                            // Local 2 against server 1 or 5: the confirmation is resent as
                            // "$CFRM;<id>;<minutes>" with ";lon;lat" appended when a fix exists.
                            // With confirmedTimeMinutes 3 and no fix this gives "$CFRM;1234;3".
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

                            // Local 3 against server 10: the on-place message is resent, with
                            // longitude before latitude.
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

                            // Local 4 overrides any other server status, and "$ORDST;<id>;4" is
                            // sent again. Concatenating a double always uses '.' as the decimal
                            // separator, whatever the locale.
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

                                if (!OrderValidator.isCancelled(newStatus))
                                    setOrderStatus(newStatus);

                                updateOrder(order);
                            }
                        } else {
                            Logger.debug("skat",
                                    "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
                            Logger.debug("skat",
                                    "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");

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

                            database.orders.store(order.data);

                            if (OrderValidator.isCancelled(newStatus)) {
                                cancelOrder(order.getId(), order.isPreliminary(), newStatus, hasChanges);
                            }

                            // An order that is not active is finished on status 100 only while a
                            // stored record still exists for it. Its source must be set, because
                            // its title goes into the notification.
                            if (100 == newStatusValue && database.orders.findRecord(order.getId()) != null) {

                                showNotification(102, String.format("%s: %s", order.getSource().getTitle(SkatService.this),
                                        getString(R.string.order_completed_by_operator)));

                                finishOrder(order.getId(), order.isPreliminary(), newStatus);
                            }
                        }
                    }
                }

                // The completion is applied even when the order is not stored locally. It is
                // treated as preliminary only when its id equals closingOrderId.
                if (command.is("CMPLTOK")) {
                    Integer regId = Integer.valueOf((String) command.getArgs().get(0));

                    Order order = database.orders.findOrder(regId);

                    // Заказа локально может не быть
                    if (order == null) {
                        order = new Order();
                        order.setId(regId);
                        order.setPreliminary(regId.equals(closingOrderId));
                        order.setStatus(100);
                    }

                    order.setFromServer(true);

                    removeOrder(order.getId(), regId.equals(closingOrderId), 100, true);
                }

                if (command.is("RGN")) {
                    try {
                        int regId = Integer.parseInt((String) command.getArgs().get(0));

                        RegionInfo region;

                        // Only the lookup holds the regions lock. Counts are updated and broadcast
                        // outside it.
                        synchronized (regions) {
                            region = regions.get(regId);
                        }

                        // An unknown region returns early, so RGN is not forwarded.
                        if (region == null) {
                            Logger.debug("skat",
                                    "\u0422\u0430\u043a\u043e\u0433\u043e \u0440\u0430\u0439\u043e\u043d\u0430 \u043d\u0435\u0442 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435");
                            return;
                        }

                        region.setDriverCount(Integer.parseInt((String) command.getArgs().get(1)));
                        region.setFreeOrderCount(Integer.parseInt((String) command.getArgs().get(2)));

                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionCallbacks.beginBroadcast()) {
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

                if (command.is("POS")) {
                    queuePosition = Integer.parseInt((String) command.getArgs().get(0));
                    queueSize = Integer.parseInt((String) command.getArgs().get(1));

                    SkatService.onQueuePositionChanged(SkatService.this);

                    for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionCallbacks.beginBroadcast()) {
                        try {
                            callback.onPosition(queuePosition, queueSize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    regionCallbacks.finishBroadcast();
                }

                if (command.is("UNREG")) {
                    Logger.debug("skat",
                            "\u0421\u043d\u044f\u0442\u0438\u0435 \u0441 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438");
                    queuePosition = null;
                    queueSize = null;

                    for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionCallbacks.beginBroadcast()) {
                        try {
                            callback.onUnregistered();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    regionCallbacks.finishBroadcast();
                }

                // Every incoming message is acknowledged with $SMSOK before it is parsed. An empty
                // or "0" sender id means the operator.
                if (command.is("SMS")) {
                    sendMessage("$SMSOK");

                    ChatChannel activeChannel = ChatChannel.getOperatorChannel();

                    String senderId = (String) command.getArgs().get(0);
                    String text = (String) command.getArgs().get(1);

                    String sender = !StringUtils.isEmpty(senderId) && !senderId.equals("0") ? "driver" : "operator";

                    if (StringUtils.isEmpty(senderId) || senderId.equals("0"))
                        senderId = null;

                    // Отправитель может быть указан в тексте в скобках
                    if (senderId == null
                            && text.startsWith("(")) {
                        String[] parts = text.split("\\) ");

                        String prefix = parts[0].substring(1);

                        try {
                            text = parts[1];
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            text = "";
                        }

                        senderId = prefix;
                    }

                    long timestamp = DateUtils.toServerTime(new Date().getTime());

                    ChatMember member = new ChatMember();
                    member.setId(senderId);
                    member.setRole(sender);
                    member.setName(member.getDisplayName());

                    ChatMessage message = new ChatMessage();
                    message.setTimestamp(timestamp);
                    // The message id is the server-time timestamp in milliseconds, taken as a
                    // string.
                    message.setId(String.valueOf(message.getTimestamp()));
                    message.setChannelId((String) activeChannel.getId());
                    message.setSender(member);
                    message.setText(text);

                    message.setStatus(1);

                    chatHandler.putMessage((String) message.getId(), message);

                    for (ChatMessageData chatItem : (List<ChatMessageData>) database.chats.getOpenChats()) {
                        chatHandler.notifyChannel((String) activeChannel.getId(), chatItem.getId());
                    }

                    // With the overlay enabled, a notification prefixed by the sender's name is
                    // shown. Otherwise the chat notifier shows the unread operator messages.
                    if (overlayHelper.isEnabled()) {
                        String notificationText = !StringUtils.isEmpty(member.getDisplayName())
                                ? member.getDisplayName() + ": " + text : text;

                        showNotification(100, notificationText);
                    } else {
                        ChatNotifier.show(SkatService.this, activeChannel, database.chats.getUnreadMessages(activeChannel));
                    }
                }

                if (command.is("SMSOK")) {
                    // Marks the most recent sent operator message as delivered, status 2, and
                    // refreshes the open chats.
                    ChatMessage lastChatItem = database.chats.getLastSent(ChatChannel.getOperatorChannelId());

                    if (lastChatItem != null) {
                        lastChatItem.setStatus(2);

                        chatHandler.putMessage((String) lastChatItem.getId(), lastChatItem);

                        for (ChatMessageData chatItem : (List<ChatMessageData>) database.chats.getOpenChats()) {
                            chatHandler.notifyChannel(ChatChannel.getOperatorChannelId(), chatItem.getId());
                        }
                    }
                }

                // Every ERR first broadcasts state 12. Each recognised code then returns, so ERR
                // is forwarded to commandCallbacks only for codes that fall through to the end.
                if (command.is("ERR")) {
                    broadcaster.broadcast("SkatServiceState", 12, null, true);

                    if (((String) command.getArgs().get(0)).equals("badcommand")) {
                        return;
                    }

                    if (((String) command.getArgs().get(0)).equals("needssl")) {
                        Logger.debug("skat",
                                "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 ssl");
                        // Сохраняем параметры защищенного подключения в настройках
                        SharedPreferences.Editor editor = preferences.edit();
                        // The SSL port is argument 2 and argument 1 is not read. The current
                        // connection is left as it is.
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

                    // For youban, schedule and unknown codes, every free-order listener first
                    // receives an empty list.
                    List<FreeOrder> clearList = new ArrayList<>();

                    for (FreeOrdersCallback callback : (ArrayList<FreeOrdersCallback>) freeOrderCallbacks.beginBroadcast()) {
                        try {
                            callback.onFreeOrders(clearList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    freeOrderCallbacks.finishBroadcast();

                    if (((String) command.getArgs().get(0)).equals("youban")) {
                        String message = (String) command.getArgs().get(1);
                        banned = true;

                        // Ban reasons are optional JSON. When they are missing or malformed,
                        // stored reasons are cleared and only the message is shown.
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

                    // Unknown codes show argument 1, which must be present.
                    showNotification(100, (String) command.getArgs().get(1));
                }

                if (command.is("PHOTOREPORT")) {
                    String result = (String) command.getArgs().get(0);

                    if (result.equals("noreport") || result.equals("reject")) {
                        String message = result.equals("reject") && command.getArgs().size() > 1
                                ? String.format(getString(R.string.photoreport_rejected), command.getArgs().get(1))
                                : null;

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ask", true);
                        bundle.putString("rejectMessage", message);

                        broadcaster.broadcast("SkatServiceState", 13, bundle, true);
                    }

                    if (result.equals("inprocess")) {
                        showNotification(101, getString(R.string.photoreport_in_process));

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ask", false);
                        broadcaster.broadcast("SkatServiceState", 13, bundle, true);
                    }

                    if (result.equals("waitcheck")) {
                        showNotification(101, getString(R.string.photoreport_wait_check));

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ask", false);
                        broadcaster.broadcast("SkatServiceState", 13, bundle, true);
                    }

                    if (result.equals("accept")) {
                        showNotification(101, getString(R.string.photoreport_accepted));

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ask", false);
                        broadcaster.broadcast("SkatServiceState", 13, bundle, true);
                    }

                }

                if (command.is("NFORDS")) {

                    Logger.debug("SkatService", "FORDS " + command.getArgs().toString());

                    List<FreeOrder> pendingList = new ArrayList<>();

                    if (command.getArgs().size() > 0) {
                        for (String line : (List<String>) command.getArgs()) {
                            if (line == null || line.equals(""))
                                continue;

                            FreeOrder item = new FreeOrder(line, true, getFreeOrderOptions());
                            // lastLocation may be null when no fix exists yet.
                            item.setDistanceFrom(lastLocation);

                            pendingList.add(item);
                        }
                    }

                    for (FreeOrdersCallback callback : (ArrayList<FreeOrdersCallback>) freeOrderCallbacks.beginBroadcast()) {
                        try {
                            callback.onFreeOrders(pendingList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    freeOrderCallbacks.finishBroadcast();
                }

                if (command.is("GETATTACHED")) {
                    Logger.debug("SkatService", "GETATTACHED " + command.getArgs().toString());

                    List storedOrders = database.orders.getAttached();
                    List<Order> attachedList = new ArrayList<>();

                    if (command.getArgs().size() > 0) {
                        for (String line : (List<String>) command.getArgs()) {
                            if (line == null || line.equals(""))
                                continue;

                            // A malformed JSON argument is skipped silently and the remaining
                            // arguments are still read.
                            try {
                                JSONArray orderData = new JSONArray(line);

                                for (int idx = 0; idx < orderData.length(); idx++) {
                                    Order order = new Order(orderData.getJSONObject(idx).toString());

                                    order.setFromServer(true);

                                    if (OrderValidator.isAccepted(order.getStatus()))
                                        order.setAccepted(true);

                                    // An attached order that is the active one with a running
                                    // taximeter is flagged as metered.
                                    if (taximeter.isRunning()
                                            && orderState.order != null
                                            && orderState.order.getId().equals(order.getId()))
                                        order.setMetered(true);

                                    setRequestedDispatchMode(order);

                                    order = database.orders.save(order);

                                    attachedList.add(order);

                                    updateOrder(order);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }

                    // Удаляем привязанные заказы, которых больше нет на сервере
                    for (OrderRecord item : (List<OrderRecord>) storedOrders) {
                        if (!item.independent && !attachedList.contains(new Order(item))) {
                            database.orders.delete(item.id);
                            detachOrder(item.id, item.preliminary, 95);
                        }
                    }

                    reloadOrders();
                }

                if (command.is("NO")) {
                    try {
                        int regId = Integer.parseInt((String) command.getArgs().get(0));

                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionCallbacks.beginBroadcast()) {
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

                if (command.is("CARS")) {
                    int regionId = Integer.parseInt((String) command.getArgs().get(0));
                    List<String> carsList;

                    if (command.getArgs().size() == 1)
                        carsList = new ArrayList<>();
                    else
                        carsList = new ArrayList<>(command.getArgs().subList(1, command.getArgs().size()));

                    Logger.debug("SkatService", "cars " + carsList.toString());

                    for (RegionCarsCallback callback : (ArrayList<RegionCarsCallback>) carCallbacks.beginBroadcast()) {
                        try {
                            callback.onCars(regionId, carsList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    carCallbacks.finishBroadcast();
                }

                if (command.is("BLNC")) {
                    double balance = Double.parseDouble((String) command.getArgs().get(0));

                    JSONObject userObject = new JSONObject();

                    try {
                        userObject.put(User.BALANCE, balance);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    applyUserData(userObject);

                    // The first balance marks the service ready and broadcasts state 12 once.
                    if (!ready) {
                        ready = true;
                        broadcaster.broadcast("SkatServiceState", 12, null, true);
                    }
                }

                if (command.is("SMSTMPLTS")) {
                    // Templates are replaced, not merged.
                    smsTemplates.clear();
                    smsTemplates.addAll(command.getArgs());
                }

                if (command.is("ORDERTIMES")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // A stored empty string makes the next SID request order times again.
                    editor.putString("orderTimeChoose", (String) command.getArgs().get(0));
                    editor.commit();
                }

                if (command.is("Q")) {
                    int regId = Integer.parseInt((String) command.getArgs().get(0));
                    int drv = Integer.parseInt((String) command.getArgs().get(1));

                    try {
                        RegionInfo region;

                        synchronized (regions) {
                            region = regions.get(regId);
                        }

                        // An unknown region id throws here, is caught below, and nothing is
                        // updated or broadcast.
                        Logger.debug("skat", "Driver count change: " + drv + " rgn: " + region.getDriverCount()
                                + " isRentanexActive: " + taximeter.isRunning());

                        region.setDriverCount(drv);

                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionCallbacks.beginBroadcast()) {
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

                        region.setFreeOrderCount(frd);

                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionCallbacks.beginBroadcast()) {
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
                    int regId = Integer.parseInt((String) command.getArgs().get(0));
                    SkatService.onReservedOrdersCount(SkatService.this, regId);
                }

                if (command.is("ADS")) {
                    adsCount = Integer.parseInt((String) command.getArgs().get(0));
                    Logger.debug("SkatService", "service new ads count " + adsCount);
                    Bundle bundle = new Bundle();
                    bundle.putInt("adsCount", adsCount);
                    broadcaster.broadcast("SkatServiceState", 2, bundle, true);
                }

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

                // Applies to the active order whatever id argument 0 names, and is ignored when
                // there is no active order. Indexes: 4 source address, 5 name, 6 comment, 7-8
                // source lon/lat, 9-10 destination lon/lat, 11 description, 12 destination
                // address, 13-14 zones, 15-16 place markups, 17 order markup, 18 extras.
                if (command.is("UPDRESORD")) {
                    if (!hasActiveOrder())
                        return;

                    Logger.debug("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 "
                            + (String) command.getArgs().get(0));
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

                        // Source and destination fields apply only when the order already has
                        // those places. Bad source coordinates throw, while bad destination
                        // coordinates are logged and skipped.
                        if (order.hasSource()) {
                            Place from = order.getSource();

                            if (command.getArgs().size() > 7) {
                                from.setLongitude(Double.parseDouble((String) command.getArgs().get(7)));
                            }

                            if (command.getArgs().size() > 8) {
                                from.setLatitude(Double.parseDouble((String) command.getArgs().get(8)));
                            }

                            if (command.getArgs().size() > 4) {
                                from.setAddress((String) command.getArgs().get(4));
                            }

                            if (command.getArgs().size() > 13) {
                                from.setZone((String) command.getArgs().get(13));
                            }

                            // Unlike ORDDETAILS, markups here are not checked for empty text, so a
                            // present but empty field throws from BigDecimal.
                            if (command.getArgs().size() > 15) {
                                if (((String) command.getArgs().get(15)).endsWith("%")) {
                                    from.setMarkupPercent(new BigDecimal(((String) command.getArgs().get(15))
                                            .substring(0, ((String) command.getArgs().get(15)).length() - 1)));
                                } else {
                                    from.setMarkup(new BigDecimal((String) command.getArgs().get(15)));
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
                                to.setAddress((String) command.getArgs().get(12));

                            if (command.getArgs().size() > 14) {
                                to.setZone((String) command.getArgs().get(14));
                            }

                            if (command.getArgs().size() > 16) {
                                if (((String) command.getArgs().get(16)).endsWith("%")) {
                                    to.setMarkupPercent(new BigDecimal(((String) command.getArgs().get(16))
                                            .substring(0, ((String) command.getArgs().get(16)).length() - 1)));
                                } else {
                                    to.setMarkup(new BigDecimal((String) command.getArgs().get(16)));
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
                                // Extras are cleared only after the JSON parses, so a malformed
                                // field keeps the previous extras.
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

                // Status 52 marks the preliminary order as confirmed, and a reminder is scheduled
                // for it. The order must already be stored locally.
                if (command.is("CFRMRESORD")) {
                    int regId = Integer.parseInt((String) command.getArgs().get(0));
                    Logger.debug("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 "
                            + regId);

                    Order order = database.orders.findOrder(regId);

                    order.setFromServer(true);

                    soundPlayer.play("sound:preorder:confirm");

                    order.setStatus(52);

                    database.orders.save(order);
                    updateOrder(order);
                    scheduleReminder(order, 4);
                }

                // An offered preliminary order gets status 50 and an empty rate that holds only
                // the rate id. Name and cargo are read only when both index 6 and index 7 exist.
                if (command.is("RO")) {
                    Order order = new Order();
                    order.setFromServer(true);
                    order.setPreliminary(true);
                    order.setStatus(50);

                    String name = "";
                    String cargo = "";

                    Integer regId = Integer.valueOf((String) command.getArgs().get(0));
                    String orderTime = (String) command.getArgs().get(1);
                    String rateId = (String) command.getArgs().get(3);
                    String fromAddress = (String) command.getArgs().get(4);

                    Place from = new Place();
                    from.setAddress(fromAddress);

                    order.setSource(from);

                    if (command.getArgs().size() > 5) {
                        String toAddress = (String) command.getArgs().get(5);

                        Place to = new Place();
                        to.setAddress(toAddress);

                        order.setDestination(to);
                    }

                    if (command.getArgs().size() > 7) {
                        name = (String) command.getArgs().get(6);
                        cargo = (String) command.getArgs().get(7);
                    }

                    // A priority is attached only when there are exactly 11 arguments.
                    if (command.getArgs().size() == 11) {
                        PriorityLevel priority = new PriorityLevel();

                        priority.setLevel(Double.parseDouble((String) command.getArgs().get(8)));
                        priority.setTitle((String) command.getArgs().get(9));
                        priority.setDescription((String) command.getArgs().get(10));

                        order.setPriorityLevel(priority);
                    }

                    order.setId(regId);
                    order.setComment(cargo);
                    order.setRate(new Rate());
                    order.setRateId(rateId);

                    Client client = new Client();
                    client.setName(name);

                    order.setClient(client);
                    order.setOrderTime(orderTime);

                    updateOrder(order);

                    onPreliminaryOrderReceived();
                }

                // An assigned preliminary order gets status 53 and is marked accepted. A missing
                // id or the literal "null" is ignored.
                if (command.is("RESORD")) {

                    String orderId = command.getArgs() != null ? (String) command.getArgs().get(0) : null;

                    if (StringUtils.isEmpty(orderId) || "null".equals(orderId)) return;

                    Integer regId = Integer.valueOf(orderId);

                    Order oldOrder = new Order((OrderRecord) database.orders.findRecord(regId));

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
                    String cargo = "";
                    final String orderTime = (String) command.getArgs().get(1);
                    String rateId = (String) command.getArgs().get(3);
                    String source = (String) command.getArgs().get(4);

                    if (command.getArgs().size() > 5) {
                        name = (String) command.getArgs().get(5);
                    }

                    if (command.getArgs().size() > 6) {
                        cargo = (String) command.getArgs().get(6);
                    }

                    Double srcLongitude = null;
                    Double srcLatitude = null;
                    try {
                        // A failure on latitude still keeps a longitude parsed just before, while
                        // a failure on longitude leaves both null.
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
                    order.setComment(cargo);
                    Rate rate = taximeter.findRate(rateId);
                    order.setRate(rate == null ? new Rate() : rate);
                    order.setRateId(rateId);

                    client.setName(name);
                    from.setAddress(source);
                    from.setLongitude(srcLongitude);
                    from.setLatitude(srcLatitude);

                    // Place markup handling matches ORDDETAILS: a trailing '%' means a percentage,
                    // empty fields are skipped.
                    if (command.getArgs().size() > 13) {
                        from.setZone((String) command.getArgs().get(13));
                    }

                    if (command.getArgs().size() > 15 && !StringUtils.isEmpty((String) command.getArgs().get(15))) {
                        if (((String) command.getArgs().get(15)).endsWith("%")) {
                            from.setMarkupPercent(new BigDecimal(((String) command.getArgs().get(15))
                                    .substring(0, ((String) command.getArgs().get(15)).length() - 1)));
                        } else {
                            from.setMarkup(new BigDecimal((String) command.getArgs().get(15)));
                        }
                    }

                    order.setClient(client);
                    order.setSource(from);

                    if (command.getArgs().size() > 11) {
                        order.setDescription((String) command.getArgs().get(11));
                    }

                    if (command.getArgs().size() > 12) {
                        to.setAddress((String) command.getArgs().get(12));
                    }

                    if (command.getArgs().size() > 14)
                        to.setZone((String) command.getArgs().get(14));

                    if (command.getArgs().size() > 16 && !StringUtils.isEmpty((String) command.getArgs().get(16))) {
                        if (((String) command.getArgs().get(16)).endsWith("%")) {
                            to.setMarkupPercent(new BigDecimal(((String) command.getArgs().get(16))
                                    .substring(0, ((String) command.getArgs().get(16)).length() - 1)));
                        } else {
                            to.setMarkup(new BigDecimal((String) command.getArgs().get(16)));
                        }
                    }

                    // A destination is always attached, even when it carries only null
                    // coordinates.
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
                            // The first argument is kept in ratesHeader and is also written as the
                            // first line of the file. The inner catch only lets the write go on
                            // when there are no arguments.
                            ratesHeader = (String) command.getArgs().get(0);
                        } catch (Exception e) {
                        }

                        // Rates are written through a cipher. BufferedOutputStream sits on top of
                        // CipherOutputStream, so close flushes the buffer and then lets the cipher
                        // write its final block.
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
                        // close must run even after a write error. Without it the cipher's final
                        // block is never written and the rates file is left truncated.
                        if (os != null)
                            try {
                                os.close();
                            } catch (Exception ex) {
                            }
                    }

                    // Rates are reloaded only after the file is closed, so the taximeter reads
                    // complete content. onRatesLoaded is posted through handler so listeners run
                    // on that handler's thread.
                    taximeter.reloadRates();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SkatService.onRatesLoaded(SkatService.this);
                        }
                    });
                }

                if (command.is("RATEREGIONS")) {
                    Logger.debug("skat", "recive rateregions^ " + command.getArgs().size());
                    OutputStream os = null;

                    try {
                        os = new BufferedOutputStream(openFileOutput("rateregions", MODE_PRIVATE));

                        // An empty list or a single empty string writes the marker "none". With
                        // [""] the loop then adds a newline, giving "none\n". ["a","b"] gives
                        // "a\nb\n".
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
                            Logger.debug("skat", "rateregion write line '" + (String) command.getArgs().get(i) + "'");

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

                if (command.is("UNBAN")) {
                    updateBans(null, null);
                    banned = false;

                    showNotification(101, getString(R.string.unblocked_success));
                }

                if (command.is("SETTINGS")) {
                    SharedPreferences.Editor edit = preferences.edit();
                    // cabinet_enabled is removed first so it stays absent unless this reply sends
                    // it again.
                    edit.remove("cabinet_enabled");
                    try {
                        for (String p : (List<String>) command.getArgs()) {
                            try {
                                // Each entry is "key=value". Splitting on every '=' keeps only the
                                // text between the first and second '=', so "k=a=b" stores "a". An
                                // entry without '=' fails on mParams[1], is logged, and is
                                // skipped.
                                String[] mParams = p.split("=");

                                Logger.debug("SkatService", String.format("Setting update: %s (%s,%s)", p, mParams[0], mParams[1]));

                                // Флаги сохраняются как логические значения
                                if (Arrays.asList(SkatService.getBooleanSettingKeys(SkatService.this)).contains(mParams[0])) {
                                    // Keys in the boolean list are stored as booleans: "1" becomes
                                    // true and any other value false. All other keys are stored as
                                    // strings.
                                    edit.putBoolean(mParams[0], mParams[1].equals("1"));
                                    continue;
                                }

                                edit.putString(mParams[0], mParams[1]);
                            } catch (Exception e) {
                                Logger.debug("SkatService", "Settings parse error " + p + ": " + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // commit writes synchronously before new_resord_protocol and gps_interval are
                    // read back below.
                    edit.commit();
                    newResordProtocol = preferences.getString("new_resord_protocol", "0").equals("1");

                    // The old GPS timer is cancelled before the new one is built, so two location
                    // tasks never run side by side.
                    if (SkatService.getGpsTimer(SkatService.this) != null) {
                        SkatService.getGpsTimer(SkatService.this).cancel();
                        SkatService.getGpsTimer(SkatService.this).purge();
                    }

                    // Перезапускаем таймер с новым интервалом
                    int interval = Integer.parseInt(preferences.getString("gps_interval", "30")) * 1000;
                    SkatService.setGpsTimer(SkatService.this, new Timer());
                    Timer timer = SkatService.getGpsTimer(SkatService.this);
                    LocationTimerTask task = new LocationTimerTask();
                    long t = interval;
                    // The first run comes one full interval after scheduling, then one run follows
                    // every interval.
                    timer.schedule(task, t, t);

                    taximeter.applySettings();

                    for (ServiceStateCallback callback : (ArrayList<ServiceStateCallback>) stateCallbacks.beginBroadcast()) {
                        try {
                            callback.onSettingsUpdated();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    stateCallbacks.finishBroadcast();
                }

                // The server assigned a registration id to the active self-created order. The
                // stored order, orderState and listeners move from the old id to the new one, and
                // the stored order for the old id must exist.
                if (command.is("DORD")) {
                    // Сервер присвоил самостоятельному заказу регистрационный номер
                    queueSize = null;
                    queuePosition = null;

                    synchronized (orderState) {
                        if (hasActiveOrder()) {

                            Integer oldId = orderState.order.getId();
                            int regId = Integer.parseInt((String) command.getArgs().get(0));

                            Order order = database.orders.findOrder(oldId);

                            order.setId(regId);
                            order.setFromServer(true);

                            orderState.setRegId(regId);
                            orderState.setRegistered(true);
                            orderState.save();

                            database.orders.save(order);

                            for (OrderDispatcherListener callback : (ArrayList<OrderDispatcherListener>) orderIdCallbacks.beginBroadcast()) {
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

                    FirebaseCrashlytics.getInstance().setUserId((String) command.getArgs().get(0));
                    FirebaseCrashlytics.getInstance().setCustomKey("code", (String) command.getArgs().get(0));
                    FirebaseCrashlytics.getInstance().setCustomKey("city_id", (String) command.getArgs().get(1));
                    FirebaseCrashlytics.getInstance().setCustomKey("service_id", (String) command.getArgs().get(2));
                }

                if (command.is("ORDERCHECK")) {
                    int requestId = Integer.parseInt((String) command.getArgs().get(0));
                    String value = (String) command.getArgs().get(1);

                    for (OrderCheckCallback callback : (ArrayList<OrderCheckCallback>) checkCallbacks.beginBroadcast()) {
                        try {
                            // The result is delivered to each check callback. checkDialog is
                            // notified once per callback, and on failure a toast is shown per
                            // callback.
                            if (value.equals("OK")) {
                                String error = (String) command.getArgs().get(2);
                                String serverPacket = command.getArgs().size() > 3 ? (String) command.getArgs().get(3) : null;

                                // When the server sends no packet, the taximeter's own check data
                                // is used.
                                if (StringUtils.isEmpty(serverPacket))
                                    serverPacket = taximeter.getCheckData(true);

                                callback.onCheckRegistered(requestId, error, serverPacket);

                                if (checkDialog != null)
                                    checkDialog.onCheckResult(true);
                            } else {
                                callback.onCheckFailed(requestId, (String) command.getArgs().get(2), taximeter.getCheckData(true));

                                Toast.makeText(getBaseContext(),
                                        getString(R.string.check_register_fail),
                                        Toast.LENGTH_LONG).show();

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
                        // Arguments are joined back with ';' so JSON split at its own semicolons
                        // becomes whole again.
                        JSONArray articlesList = new JSONArray(StringUtils.join(command.getArgs(), ";"));

                        for (int i = 0; i < articlesList.length(); i++) {
                            JSONObject articleItem = articlesList.getJSONObject(i);

                            // create_date in seconds becomes milliseconds by appending "000", so
                            // "1500" gives "1500000". A null date gives "0" and a null priority
                            // gives 0.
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
                        article.setContent(articleItem.getString("content"));

                        updateArticle(article);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (command.is("PROMISEDPAYMENT")) {
                    String value = (String) command.getArgs().get(0);

                    // Values other than FAIL and OK are ignored.
                    if ("FAIL".equals(value)) {
                        String message = (String) command.getArgs().get(1);

                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentCallbacks.beginBroadcast()) {
                            try {
                                callback.onPromisedPaymentFailed(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        promisedPaymentCallbacks.finishBroadcast();

                    } else if ("OK".equals(value)) {
                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentCallbacks.beginBroadcast()) {
                            try {
                                callback.onPromisedPaymentSucceeded();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        promisedPaymentCallbacks.finishBroadcast();
                    }
                }

                if (command.is("PROMISEDPAYMENTALLOWED")) {
                    if (!"OK".equals((String) command.getArgs().get(0))) {
                        String message = (String) command.getArgs().get(1);

                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentCallbacks.beginBroadcast()) {
                            try {
                                callback.onPromisedPaymentDenied(message);
                            } catch (RemoteException e) {
                            }
                        }

                    } else {
                        double balance = Double.parseDouble((String) command.getArgs().get(1));
                        double paymentAmount = Double.parseDouble((String) command.getArgs().get(2));
                        // Index 7, when present, replaces the amount from index 2.
                        boolean hasPaymentAmount = command.getArgs().size() > 7;

                        if (hasPaymentAmount) {
                            paymentAmount = Double.parseDouble((String) command.getArgs().get(7));
                        }

                        // Flags must be exactly "True". Index 4 is read as the fee only when the
                        // promised flag is set, otherwise the fee stays 0.0.
                        boolean isPromised = command.getArgs().size() > 3 && "True".equals(command.getArgs().get(3));

                        if (isPromised) {
                            fee = Double.parseDouble((String) command.getArgs().get(4));
                        }

                        boolean isBlocked = "True".equals(command.getArgs().get(5));
                        boolean isHasOrders = "True".equals(command.getArgs().get(6));

                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentCallbacks.beginBroadcast()) {
                            try {
                                callback.onPromisedPaymentAllowed(balance, paymentAmount, hasPaymentAmount, isPromised, fee, isBlocked, isHasOrders);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // This closes the broadcast opened by either branch.
                    promisedPaymentCallbacks.finishBroadcast();
                }

                // Пересылаем команду подписанным клиентам
                try {
                    // commandCallbacks is a RemoteCallbackList, which throws IllegalStateException
                    // from beginBroadcast while another broadcast is still open. This call closes
                    // any broadcast left open by an earlier pass. When none is open,
                    // finishBroadcast throws and the empty catch absorbs it.
                    commandCallbacks.finishBroadcast();
                } catch (Exception ex) {
                }

                int count;
                try {
                    count = commandCallbacks.beginBroadcast();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // A callback whose remote side has died fails alone, and the remaining callbacks
                // still receive the command.
                for (int i = 0; i < count; i++) {
                    try {
                        ((CommandCallback) commandCallbacks.getBroadcastItem(i)).onCommand(command);
                    } catch (NullPointerException | RemoteException e) {
                        SkatService.logCallbackError(SkatService.this, "mCommandCallbacks RemoteException: " + e.getMessage());
                    }
                }

                try {
                    commandCallbacks.finishBroadcast();
                } catch (Exception ex) {
                }
            }

            // Any exception from a handler is logged and swallowed, so one malformed command never
            // stops the listener from taking the next one.
            @Override
            public void onCommand(SkatCommand command) {
                try {
                    handleCommand(command);
                } catch (Exception e) {
                    Logger.exception("SkatService", e);
                }
            }
        };

        connection.setCommandListener(listener);
    }
}
