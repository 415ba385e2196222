package su.zenlebex.client305_MVGroupTechnologics.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;

import entities.ArticleData;
import entities.OrderRecord;
import location.LocationProvider;
import location.LocationProviders;
import messaging.MessageSender;
import notifications.NotificationManager2;
import overlay.OverlayHelper;
import app.common.SoundPlayer;
import storage.DatabaseHelper;
import support.ServiceWatcher;
import taximeter.Taximeter;
import topics.TopicManager;
import util.ConnectionManager;
import util.ContextHolder;
import app.ui.LocaleHelper;
import app.ui.Logger;
import util.NetworkMonitor;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.model.Article;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.User;
import su.zenlebex.client305_MVGroupTechnologics.push.FCMessagingService;

/**
 * Основной сервис приложения.
 */
public class SkatService extends Service implements LocationProvider.Listener, NetworkMonitor.Listener {
    public static String instance;

    public OrderState orderState;
    // Идентификатор устройства
    public String deviceUuid;
    public OrderDispatcher notifier;

    /** Признак, что районы тарифов загрузить не удалось */
    protected boolean active2;

    /**
     * The last applied status. It stays null until a status is first set or restored.
     */
    protected Integer orderStatus;

    private String cachedAddress;
    private Double cachedDouble;
    private JSONObject cachedJson;

    private LocationAddressTask addressTask;
    public SkatChatHandler chat;
    private LocationProvider gpsProvider;
    private SkatServiceBinder.Stub callbackHandler;

    public Location lastLocation;
    private Location lastLocation2;
    private PowerManager.WakeLock wakeLock;
    private int firstCount;
    private Timer timer;
    private int secondCount;

    public OverlayHelper dataStore;
    public NotificationManager2 notificationManager;
    public Taximeter taximeter;
    public MessageSender broadcaster;
    public TaximeterNotStartedNotificator notStartedNotificator;
    public SoundPlayer soundPlayer;
    public ConnectionManager connectionManager;
    public OfflineOrderHandler offlineOrderHandler;
    public DatabaseHelper dataStore2;
    private Geocoder geocoder;
    public SharedPreferences preferences;

    public int mode = 1;
    private boolean active3 = false;

    public final ListenerList orderListeners = new ListenerList();
    public final ListenerList orderListeners2 = new ListenerList();
    public final ListenerList chatListeners = new ListenerList();
    public final ListenerList serviceListeners = new ListenerList();
    public final ListenerList articleListeners = new ListenerList();
    public final ListenerList updateListeners = new ListenerList();

    /** Признак, что тарифы загрузить не удалось */
    protected boolean inForeground = false;
    protected int errorCount = 0;
    private AtomicBoolean busyFlag = new AtomicBoolean(false);

    // Callback и подключение к сервису
    public RemoteCallbackList callbacks = new RemoteCallbackList<>();

    public int connectionState = 0;
    public boolean ready = false;
    // Версия приложения
    private String appVersion = "0";
    public boolean orderUpdatePending = false;
    public long lastPingTime = 0L;
    public final Map pendingItems = new LinkedHashMap<>();

    public int checkIntervalSec = 10;
    private String[] settingKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace",
            "reserv_dontsend", "order_sendregtime"};

    public boolean flagSent = false;
    private Integer gpsInterval = 30000;
    public User currentUser = null;
    public List storedItems = new ArrayList<>();

    /**
     * Sends the cached address and amount to the order listeners, and sends nothing until an
     * address is cached. The "type" field of cachedJson picks the callback. "prepay" adds the
     * duration and "postpay" adds the billing time. Any other type, or no cachedJson at all, sends
     * only the address and amount.
     */
    public void notifyTaximeterListeners() {
        if (cachedAddress == null) return;
        
        JSONObject jsonData = cachedJson;
        if (jsonData != null) {
            try {
                switch (jsonData.getString("type")) {
                    case "prepay":
                        // "type" and "duration" are read before the broadcast starts. A missing
                        // key therefore reaches the outer catch without leaving a broadcast open.
                        int duration = cachedJson.getInt("duration");
                        // Each listener runs in its own try. A failing listener does not stop the
                        // others and does not skip finishBroadcast.
                        for (StatusCallback item : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
                            try {
                                item.onStatusDetail(cachedAddress, cachedDouble, duration);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case "postpay":
                        for (StatusCallback item : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
                            try {
                                // A missing billing_time is caught here for each listener, so
                                // finishBroadcast still runs.
                                item.onNoticeReceived(cachedAddress, cachedDouble, cachedJson.getString("billing_time"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    default:
                        for (StatusCallback item : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
                            try {
                                item.onLocationChanged(cachedAddress, cachedDouble);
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
                    listener.onLocationChanged(cachedAddress, cachedDouble);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            orderListeners.finishBroadcast();
        }
    }

    public void setOrderStatus(Integer status) {
        applyOrderStatus(status, false);
    }

    /**
     * Sends every stored order through onOrdersLoaded and then notifies status listeners.
     * loadOrders differs: it sends only updated records, through onOrdersChanged.
     */
    public void reloadOrders() {
        List<OrderRecord> dbRecords = dataStore2.orders.findAll();
        List<Order> orders = new ArrayList<>();
        for (OrderRecord item : dbRecords) {
            orders.add(new Order(item));
        }

        for (SkatOrdersCallback item : (ArrayList<SkatOrdersCallback>) chatListeners.getBroadcastItems()) {
            try {
                item.onOrdersLoaded(orders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        chatListeners.finishBroadcast();
        notifyStatusListeners();
    }

    /**
     * Sets the status and saves the order. setPriority is called only on a transition into status
     * 4, and never when ignorCurrent is true. status must not be null, because intValue() is
     * called on it.
     */
    public void applyOrderStatus(Integer status, boolean ignorCurrent) {
        boolean statusChanged = !ignorCurrent && (status.intValue() == 4) &&
                ((orderStatus == null || !orderStatus.equals(status)));
        // The change test above needs the old orderStatus, so it has to run before this
        // assignment.
        orderStatus = status;
        orderState.setStatus(status);
        updateOrder(orderState.order);

        if (statusChanged) {
            try {
                callbackHandler.setPriority(orderState.order.getNumber());
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void loadOrders() {
        List<OrderRecord> rawData = dataStore2.orders.findUpdated();
        List<Order> orders = new ArrayList<>();

        for (OrderRecord item : rawData) {
            orders.add(new Order(item));
        }

        notifyOrderListeners(orders);
    }

    public void updateArticle(Article article) {
        // Article reads and writes share the DatabaseHelper class lock with syncArticles.
        synchronized (DatabaseHelper.class) {
            ArticleData oldRec = (ArticleData) dataStore2.articles.get(article.getId());
            if (oldRec != null) {
                // An existing record is rebuilt and the incoming JSON is applied on top of it.
                // What gets saved, logged and broadcast is this merged article.
                Article old = new Article(oldRec);
                old.fromJson(article.toJson());
                article = old;
            }
            dataStore2.articles.save(article.data);
        }

        Logger.info("SkatService", String.format(Locale.US,
                "Article #%d updated: %s", article.getId(), article.toJson().toString()));

        for (ArticlesCallback item : (ArrayList<ArticlesCallback>) articleListeners.getBroadcastItems()) {
            try {
                item.onArticleUpdated(article);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        articleListeners.finishBroadcast();
    }

    public void notifyOrderListeners(List<Order> orders) {
        // Возвращаем список заказов
        for (SkatOrdersCallback item : (ArrayList<SkatOrdersCallback>) chatListeners.getBroadcastItems()) {
            try {
                item.onOrdersChanged(orders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        chatListeners.finishBroadcast();
    }

    /**
     * Saves each incoming article merged with its stored record and deletes the ids left in
     * allIds. It then sends the saved articles sorted by Article.comparator.
     */
    public void syncArticles(List<Article> articles) {
        List<Article> result = new ArrayList<>();

        synchronized (DatabaseHelper.class) {
            List<Integer> allIds = new ArrayList<>();
            List<ArticleData> items = dataStore2.articles.getAll();
            for (ArticleData item: items) {
                allIds.add(item.getId());
            }

            for (Article article: articles) {
                allIds.remove(article.getId());
                ArticleData oldRec = (ArticleData) dataStore2.articles.get(article.getId());
                if (oldRec != null) {
                    Article old = new Article(oldRec);
                    old.fromJson(article.toJson());
                    article = old;
                }
                dataStore2.articles.save(article.data);
                result.add(article);
            }

            // Every id still in allIds after the loop above is deleted from storage.
            for (Integer articleId: allIds) {
                dataStore2.articles.delete(articleId);
            }
        }

        // Sorting works on the local list, outside the lock.
        Collections.sort(result, Article.comparator);

        for (ArticlesCallback item : (ArrayList<ArticlesCallback>) articleListeners.getBroadcastItems()) {
            try {
                item.onArticlesSynced(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        articleListeners.finishBroadcast();
    }

    public void updateOrderState(Integer orderNumber, boolean success, Integer orderUpdate) {
        cancelOrderWithNotice(orderNumber, success, orderUpdate, false);
    }

    /**
     * Merges newData into the current user, resubscribes the push topics, stores the user and
     * broadcasts it. A null newData clears the user.
     */
    public void applyUserData(JSONObject newData) {
        User updatedRecord = getUser();
        if (updatedRecord == null) {
            updatedRecord = new User();
        }

        // Переподписка на темы города, службы и очереди
        if (newData != null) {
            try {
                // The old topic value comes from the user as it was before merging, so the
                // unsubscribe runs first. A new value of 0 or less only unsubscribes.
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
                if (newData.has(User.ID_KEY)) {
                    String id = newData.getString(User.ID_KEY);
                    // A different user id starts from an empty User, so the previous user's fields
                    // are not merged in. The topic changes above were still made against the
                    // previous record.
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

        String strRec = (currentUser != null) ? currentUser.toJson().toString() : null;
        // The preference is written only when the JSON differs from the stored value. A null user
        // is always written.
        if ((strRec == null) || !strRec.equals(preferences.getString("user", ""))) {
            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user", strRec);
                editor.apply();
            } catch (Exception e) {
                Logger.info("SkatService", "Ошибка установки пользователя: " + e.getLocalizedMessage());
            }
        }

        Bundle msgData = new Bundle();
        msgData.putParcelable("user", currentUser);
        // This message goes out on every call, including when the user is null.
        broadcaster.sendMessage("SkatServiceState", 9, msgData, true);

        // Пытаемся отправить токен на сервер
        try {
            // A NullPointerException while sending the token is only logged.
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
        preferences = App.getPreferences(this);
        // The locale is applied before super.onCreate and before any component is built, so
        // strings created later use it.
        String locale = preferences.getString("locale",
                LocaleHelper.getDefaultLocale(this));
        LocaleHelper.setLocale(this, locale);

        super.onCreate();
        ContextHolder.init(this);
        Logger.info("SkatService", "SkatService onCreate");

        ServiceWatcher.register(this);

        initComponents();
        gpsProvider = LocationProviders.create(this, this);
        soundPlayer = new SoundPlayer(this);
        broadcaster = new MessageSender();
        notificationManager = new NotificationManager2(this, broadcaster, soundPlayer);
        notifyPreOrdersCount(0);
        notStartedNotificator = new TaximeterNotStartedNotificator(this, broadcaster, soundPlayer);

        try {
            // Не уходим в ожидание
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running while the screen is off. If acquiring it
            // fails, only an error is logged and startup continues.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "skat:gps_service");
            wakeLock.acquire();
        } catch (Exception ex) {
            Logger.error("SkatService", "Wake lock error");
        }

        dataStore2 = DatabaseHelper.getInstance(getApplicationContext());
        geocoder = new Geocoder(getBaseContext(), Locale.ENGLISH);
        addressTask = new LocationAddressTask();
        chat = new SkatChatHandler(this, dataStore2);
        createCallbackHandler();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Получить уникальный идентификатор устройства
        deviceUuid = preferences.getString("uuid", "0");
        if (deviceUuid.equals("0")) {
            Logger.info("skat", "идентификатора устройства нет, создаем");
            deviceUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("uuid", deviceUuid);
            editor.apply();
        }

        // A non-numeric "free_timeout" throws NumberFormatException and aborts onCreate.
        checkIntervalSec = Integer.valueOf(preferences.getString("free_timeout", "10"));
        flagSent = preferences.getString("new_resord_protocol", "0").equals("1");
        Logger.info("skat", "Идентификатор устройства UUID " + deviceUuid);

        Logger.info("skat", "Инициализируем таксометр");
        taximeter = new Taximeter(this);

        // Holds the new OrderState's monitor while the saved order, its error count and the
        // taximeter state are restored. The taximeter state is loaded before start, and only
        // status 4 restarts the taximeter.
        synchronized (orderState = new OrderState(this, dataStore2)) {
            if (hasActiveOrder2()) {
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
        loadParkings();

        // On success instance takes the tariff name. On failure inForeground is set.
        if (taximeter.loadTariffs()) { Logger.notice("skat", "тарифы загружены успешно"); instance = taximeter.tariffName; }
        else { Logger.notice("skat", "Загрузить тарифы не удалось"); inForeground = true; }

        // active2 records that the tariff zones failed to load.
        if (taximeter.tariffZones.load()) Logger.notice("skat", "районы тарифов загружены успешно");
        else { Logger.notice("skat", "Загрузить районы тарифов не удалось"); active2 = true; }

        Logger.info("skat", "Инициализируем службы заказа");
        offlineOrderHandler = new OfflineOrderHandler(this);
        notifier = new OrderDispatcher(this, dataStore2);
        connectionManager = new ConnectionManager(this, soundPlayer);
        createConnection();

        // The preference is in seconds, so the default "30" gives 30000 ms. The first track runs
        // after one interval and then repeats every interval. A non-numeric value throws here.
        gpsInterval = Integer.parseInt(preferences.getString("gps_interval", "30")) * 1000;
        timer = new Timer();
        timer.schedule(new GpsTrackTask(), gpsInterval, gpsInterval);

        ServiceWatcher.register(this);
        dataStore = new OverlayHelper(this);


        NetworkMonitor.register(this, this);

        startWork();
        // The result is handled on the main looper. It forwards the binder's orders to
        // orderListeners2 as regions.
        broadcaster.requestMessage("SkatServiceState", 3, new ResultReceiver(new Handler(getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                for (RegionsCallback item : (ArrayList<RegionsCallback>) SkatService.this.orderListeners2.getBroadcastItems()) {
                    try {
                        item.onRegionsReceived(SkatService.this.callbackHandler.getOrders());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                SkatService.this.orderListeners2.finishBroadcast();
            }
        });
    }
}
