package su.zenlebex.client305_MVGroupTechnologics.service;

import android.app.Service;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;
import app.common.SoundPlayer;
import app.ui.ConnectionManager;
import app.ui.ServerConnection;
import gps.GpsProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import notifications.NotificationManager2;
import org.json.JSONObject;
import su.zenlebex.client305_MVGroupTechnologics.service.OrderState;
import settings.SettingsStore;
import skat.connection.SkatClient;
import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.model.BonusAccount;
import su.zenlebex.client305_MVGroupTechnologics.model.User;
import taximeter.Taximeter;

public class SkatService extends Service implements GpsProvider.Callback, ServerConnection.Listener {
    public static String instance;
    public OrderDispatcher notifier;
    public String deviceUuid;
    protected boolean tracking;
    private Toast toast;
    public MessageSender broadcaster;
    protected boolean connecting;
    protected Integer currentOrderId;
    private String cachedAddress;
    private Double cachedDouble;
    private JSONObject cachedJson;
    private LocationAddressTask addressTask;
    public CommandFactory commandFactory;
    private Thread thread;
    public SkatClient connection;
    private GpsProvider gpsProvider;
    private SkatServiceBinder.Stub callbackHandler;
    public Location lastLocation;
    private Location geocodedLocation;
    public com.github.zafarkhaja.semver.c_2 serverVersion;
    private PowerManager.WakeLock wakeLock;
    private int counter;
    private Timer timer;
    private int counter2;
    public DatabaseHelper dataStore;
    public NotificationManager2 notificationManager;
    public Taximeter taximeter;
    public SoundPlayer soundPlayer;
    public TaximeterNotStartedNotificator notStartedNotificator;
    public SettingsStore settings;
    public ConnectionManager connectionManager;
    public OfflineOrderHandler offlineOrderHandler;
    public boolean hasActiveOrder;
    public OrderState orderState;
    private Geocoder geocoder;
    public SharedPreferences preferences;
    private String previousAddress;
    public int state = 1;
    private boolean started = false;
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
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * for an Android Service is the main thread. Everything posted through it runs there in post
     * order.
     */
    public Handler handler = new Handler();
    public boolean reconnecting = false;
    protected boolean autoReconnect = true;
    protected boolean inForeground = false;
    public List orderList = new ArrayList<>();
    private final Map pendingOrders = new HashMap<>();
    public boolean serviceStopped = false;
    protected int errorCount = 0;
    /**
     * Both flags start false. AtomicBoolean allows compare-and-set from several threads without a
     * lock.
     */
    private AtomicBoolean busyFlag = new AtomicBoolean(false);
    public AtomicBoolean busy = new AtomicBoolean(false);
    private int reconnectDelaySec = 5;
    public int lastIndex = 0;
    public String text = "";
    /**
     * RemoteCallbackList drops a registered callback once its hosting process dies, so registered
     * entries need no manual cleanup on that path.
     */
    public RemoteCallbackList callbacks = new RemoteCallbackList<>();
    private CommandParser commandParser = new CommandParser();
    public boolean confirmed = false;
    public int adsCount = 0;
    public boolean ready = false;
    public int attemptCount = 0;
    public CheckDialog checkDialog = null;
    private BonusAccount bonusAccount = null;
    private String appVersion = "0";
    public List bannedKeys = new ArrayList<>();
    public boolean soundEnabled = true;
    public boolean orderUpdatePending = false;
    public Integer closingOrderId = null;
    public long lastPingTime = 0L;
    /**
     * LinkedHashMap keeps insertion order, so iterating orderExtras returns entries in the order
     * they were added.
     */
    public final Map orderExtras = new LinkedHashMap<>();
    public Integer pendingOrderId = null;
    public Integer finishedOrderId = null;
    public int checkIntervalSec = 10;
    public Integer confirmedTimeMinutes = 1;
    private String[] settingKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace",
            "reserv_dontsend", "order_sendregtime"};
    public boolean flagSent = false;
    private final List storedItems = new ArrayList<>();
    private Date lastDate = null;
    private int defaultArrivalMinutes = 60;
    private Integer gpsInterval = 30000;
    public User currentUser = null;
    private Map banReasons = new HashMap<>();
    public boolean initialized = false;
    public List messageQueue = new ArrayList<>();
    public int activeProfileId = 0;
    public List profiles = new ArrayList<>();
    /**
     * SparseArray keys entries by int without boxing them.
     */
    public SparseArray profilesById = new SparseArray<>();
    private boolean profilesLoaded = false;
    boolean notified = false;

    /**
     * Package-private static entry point that forwards to showDataSynced on the given service. A
     * null argument throws NullPointerException.
     */
    static void initFromService(SkatService service) {
        service.showDataSynced();
    }

    /**
     * The call is posted to the handler rather than made directly, so handleConnectionFailed runs
     * on the handler's looper thread whatever thread postMessage is called from. The message is
     * final because the anonymous Runnable captures it.
     */
    private void postMessage(final String message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Runnable.run cannot throw a checked exception, so a RemoteException is caught
                // here, printed and dropped. Nothing is rethrown or retried.
                try {
                    handleConnectionFailed(SkatService.this, message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
