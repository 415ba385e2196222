package su.zenlebex.client305_MVGroupTechnologics.service;

import alerts.NotificationFactory;
import alerts.PendingOrderAlarm;
import alerts.ServiceNotification;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import messaging.MessageSender;
import monitor.StateMonitor;
import skat.connection.SkatClient;
import notifications.Notifier;
import org.json.JSONObject;
import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.OrderExtra;
import su.zenlebex.client305_MVGroupTechnologics.model.PendingOrder;
import su.zenlebex.client305_MVGroupTechnologics.model.Place;
import su.zenlebex.client305_MVGroupTechnologics.model.Profile;
import su.zenlebex.client305_MVGroupTechnologics.model.Rate;
import su.zenlebex.client305_MVGroupTechnologics.model.RegionPolygon;
import su.zenlebex.client305_MVGroupTechnologics.model.User;
import su.zenlebex.client305_MVGroupTechnologics.service.connection.SkatException;
import taximeter.Taximeter;
import app.ui.ChatSendCallback;
import util.EventSource;
import app.ui.Logger;

public class SkatService extends Service implements StateMonitor.Listener, EventSource.Listener {

    public String deviceUuid;
    public static String instance = null;

    public OrderState orderState;
    public int connectionState = 1;
    public final BroadcastManager orderListeners = new BroadcastManager();
    public final BroadcastManager carListeners = new BroadcastManager();
    public final BroadcastManager statusListeners = new BroadcastManager();
    public Handler handler = new Handler();
    public boolean reconnecting = false;
    protected boolean autoReconnect = true;
    private Toast toast;
    protected boolean active2 = false;
    protected Integer orderStatus = null;
    protected boolean inForeground = false;
    public List orderList = new ArrayList<>();
    private final Map pendingOrders = new HashMap<>();
    private AtomicBoolean busyFlag = new AtomicBoolean(false);
    public AtomicBoolean busy = new AtomicBoolean(false);
    private int reconnectDelaySec = 5;
    public int lastIndex = 0;
    public String statusText = "";
    public RemoteCallbackList callbacks = new RemoteCallbackList<>();
    private CommandParser commandParser = new CommandParser();
    public boolean ready = false;
    public Integer pendingOrderId = null;
    public int checkIntervalSec = 10;
    private final List regionPolygons = new ArrayList<>();

    private Date lastAutoregCheck = null;
    private int defaultArrivalMinutes = 60;
    private Integer gpsInterval = 30000;
    public User currentUser = null;
    public int activeProfileId = 0;
    public List profiles = new ArrayList<>();
    public SparseArray profilesById = new SparseArray<>();
    private boolean profileProposed = false;
    public DatabaseHelper dataStore2;
    public ServiceController controller;
    private String cachedAddress;
    private Double cachedDouble;
    private JSONObject cachedJson;
    private LocationAddressTask addressTask;
    public LocalBinder binder;
    private Thread connectionThread;
    public SkatClient connection;
    private StateMonitor monitor;
    public Location lastLocation;
    private PowerManager.WakeLock wakeLock;
    public Notifier notificationManager;
    public Taximeter taximeter;
    public MessageSender messageSender;
    private Geocoder geocoder;
    public SharedPreferences preferences;
    boolean initialized = false;

    public String sendSecureCommand(String cmd, String data) {
        return sendCommand(cmd, data, true);
    }
    public void clearCachedState() {
        cachedAddress = null;
        cachedDouble = null;
        cachedJson = null;
    }

    public void checkWaitMode() {
        synchronized (this.orderState) {
            if (hasActiveOrder()) {
                Logger.log("skat", "Клиент не выходит. Заказ: " + this.orderState.activeOrder.getId() + " status: " + this.orderStatus);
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
                    this.orderState.activeOrder.setStatus(7);
                    sendMessage(String.format(Locale.ENGLISH, "$ORDST;%s;%s", new Object[]{this.orderState.activeOrder.getId(), this.orderStatus}));
                    this.orderState.save();
                    this.taximeter.start(this.orderState.activeOrder, true, true);
                    try {
                        notifyOrderRemoved(this.orderState.activeOrder);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public String sendCommand(String cmd, String data, boolean withId) {
        if (this.connection == null) {
            return null;
        }
        String uid = withId ? this.commandParser.nextId(cmd) : "";
        List args = new ArrayList();
        args.add(uid);
        args.add(cmd);
        args.add(data);
        this.connection.sendCommand("", (String[]) args.toArray(new String[0]));
        return uid;
    }

    // Отправка сообщения на сервер
    public void sendMessage(String str) {
        SkatClient client = this.connection;
        if (client != null) {
            client.sendPacket(str);
        }
    }

    public void setOrder(Order orderExtra) {
        this.setActiveOrder(orderExtra, false);
    }


    // Помещение заказа в очередь ожидания
    public void addPendingOrder(Order order, int actionType, long timeout) {
        synchronized (this.pendingOrders) {
            this.pendingOrders.put(order.getId(), new PendingOrder(order, actionType, timeout));
        }
        if (actionType == 2) {
            boolean timeoutSet = this.checkOrderTimeout(order, timeout);
            if (!timeoutSet) {
                PendingOrderAlarm.schedule(this, order, timeout, actionType);
            }
        } else {
            PendingOrderAlarm.schedule(this, order, timeout, actionType);
        }
    }

    public void checkAutoRegistration(boolean forceCheck) {
        if (this.connection != null && this.orderState.activeOrder == null) {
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
                long sec2 = TimeUnit.MILLISECONDS.toSeconds(millis);
                if (forceCheck || this.lastAutoregCheck == null || sec2 > ((long) this.defaultArrivalMinutes)) {
                    Logger.log("skat", "Проверка координат на вхождение в районы");
                    synchronized (this.regionPolygons) {
                        if (this.regionPolygons != null) {
                            for (RegionPolygon regionPolygon : (List<RegionPolygon>) this.regionPolygons) {
                                if (regionPolygon.contains(this.lastLocation.getLatitude(), this.lastLocation.getLongitude())) {
                                    Logger.log("skat", String.format("Есть вхождение в регион %s", new Object[]{regionPolygon.getId()}));
                                    if (this.pendingOrderId != null && this.pendingOrderId.equals(regionPolygon.getId())) {
                                        continue;
                                    }
                                    this.connection.sendPacket(String.format(Locale.ENGLISH, "$AUTOREG;%f;%f", new Object[]{Double.valueOf(this.lastLocation.getLatitude()), Double.valueOf(this.lastLocation.getLongitude())}));
                                }
                            }
                        }
                    }
                    this.lastAutoregCheck = todayDate;
                }
            }
        }
    }

    public void proposeProfile() {
        if (!this.profileProposed && this.profiles.size() != 0 && this.orderState.activeOrder == null) {
            List profiles = getSortedProfiles();
            if (profiles.size() > 0) {
                Profile profile = (Profile) profiles.get(0);

                if (profile.getScore() != null && !profile.getId().equals(this.activeProfileId)) {
                    Logger.log("skat", "Propose: " + profile.getScore().toString() + " " + profile.getName());
                    for (StatusCallback callback : (ArrayList<StatusCallback>) this.orderListeners.getBroadcastItems()) {
                        try {
                            this.profileProposed = true;
                            callback.onMessage(profile.getName(), profile.getId());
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
        ServiceNotification.update(this);
        int activeOrderCount = getActiveOrderCount();
        int totalOrderCount = getTotalOrderCount();
        int preOrderCount = this.dataStore2.orders.getPreorders().size();
        Order nextOrder;
        Place nextOrderPlace;
        String str;
        if (hasActiveOrder() && (nextOrder = this.dataStore2.orders.getNextPreorder()) != null
                && !nextOrder.getId().equals(this.orderState.getActiveOrderId()) && (nextOrderPlace = nextOrder.getPlace()) != null) {
            str = nextOrderPlace.formatAddress(this);
        } else {
            str = null;
        }
        for (StatusCallback callback : (ArrayList<StatusCallback>) this.orderListeners.getBroadcastItems()) {
            boolean visible = activeOrderCount > 0 && totalOrderCount > 0;
            try {
                callback.onAlert(totalOrderCount, preOrderCount, visible, str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.orderListeners.finishBroadcast();
    }

    public void showNotification(int rate, String str) {
        int random = NotificationFactory.makeId(100 == rate ? "1002" : "1000", rate);
        this.notificationManager.show(random, NotificationFactory.create(this, random, str));
    }

    public void notifyRateListeners(int lastState, Rate rate) {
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
        if (orderExtra.hasExtras()) {
            for (OrderExtra extra : (List<OrderExtra>) orderExtra.getExtras()) {
                if (extra.getExtraId() != 0 && extra.getGlobalExtra() == null) {
                    extra.setGlobalExtra(getGlobalExtra(extra.getExtraId()));
                }
            }
        }
    }

    public void activateOrderById(int orderId) {
        Order order = this.dataStore2.orders.getOrder(orderId);
        if (order == null) {
            Logger.log("skat", "Предварительный заказ не найден в списке");
        } else {
            activateOrder(order);
        }
    }

    public void activateOrder(Order order) {
        Logger.log("skat", "Устанавливаем текущий предварительный заказ из активити: " + order.getId());
        setActiveOrder(order, true);
    }

    public Order getRunningOrder() {
        Order activeOrder = this.orderState.activeOrder;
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
        sendTrack(this.orderState.activeOrder);
    }

    public void sendTrack(Order orderExtra) {
        if (orderExtra != null) {
            sendMessage(String.format(Locale.ENGLISH, "$TRACK;%s;%f;%f;%s;%f;%f;%f;%s;%s;%s;%s", new Object[]{orderExtra.getId(), Double.valueOf(this.lastLocation.getLongitude()), Double.valueOf(this.lastLocation.getLatitude()), Integer.valueOf(this.taximeter.getDistance()), Float.valueOf(this.lastLocation.getSpeed()), Float.valueOf(this.lastLocation.getBearing()), this.taximeter.getCost(), Integer.valueOf(this.taximeter.getWaitTime()), Integer.valueOf(this.taximeter.getTripTime()), Integer.valueOf(this.taximeter.getIdleTime()), Integer.valueOf(this.taximeter.getMode())}));
        }
    }

    public int getTotalOrderCount() {
        return getActiveOrderCount() + this.dataStore2.orders.getUpcomingPreorders().size();
    }

    public void cancelNotification(int notificationId) {
        this.notificationManager.cancel(notificationId);
    }

    public PendingOrder removePendingOrder(Integer orderId) {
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
            if (order != null && order.getType() == 2) {
                checkOrderTimeout(null, 0L);
            }
        }
        return order;
    }

    public void unbindOrder(int orderId) {
        if (orderId >= 0) {
            this.dataStore2.orders.deleteOrder(orderId);
            try {
                sendRequest("UNBINDORD", String.valueOf(orderId), new ChatSendCallback() {
                    @Override
                    public void onResult(String command, String error, List params) {
                        if (error == null) {
                            Context context = SkatService.this;
                            Toast.makeText(context,
                                    context.getString(su.zenlebex.client305_MVGroupTechnologics.R.string.order_status_completed),
                                    1).show();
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
            Order activeOrder = this.orderState.activeOrder;
            started = activeOrder != null && activeOrder.isStarted();
        }
        return started;
    }

    public void changeRate(Integer rateId) {
        synchronized (this.orderState) {
            if (hasActiveOrder()) {
                this.orderState.setRate(rateId);
                this.orderState.save();
                sendMessage(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", new Object[]{this.orderState.activeOrder.getId(), rateId}));
            }
        }
    }

    public void connect() {
        if (this.connectionThread != null) {
            Logger.log("skat", "Поток подключения уже запущен!");
            return;
        }
        this.busy.set(true);
        (this.connectionThread = new Thread() {
            @Override
            public void run() {
                Logger.log("skat", "run connection thread");
                try {
                    if (!SkatService.this.connection.connect()) {
                        SkatService.this.showConnectionError("Inconsistency in Skatable.doConnect()");
                    }
                } catch (SkatException e) {
                    // при ошибке подключения отключаем SSL
                    SharedPreferences.Editor editor = SkatService.this.preferences.edit();
                    editor.putBoolean("useSsl", false);
                    editor.apply();
                    String localizedMessage = e.getLocalizedMessage();
                    String message = e.getCause() != null ? localizedMessage + "\n" + e.getCause().getLocalizedMessage()
                            : localizedMessage;
                    SkatService.this.showConnectionError(message);
                    SkatService.writeLog(SkatService.this, "SkatException in doConnect():");
                    e.printStackTrace();
                } catch (Exception e) {
                    SharedPreferences.Editor editor = SkatService.this.preferences.edit();
                    editor.putBoolean("useSsl", false);
                    editor.apply();
                    SkatService.writeLog(SkatService.this, "SkatException in doConnect(): " + e.getLocalizedMessage());
                    SkatService.this.showConnectionError(e.getLocalizedMessage());
                } finally {
                    SkatService.setConnectionThread(SkatService.this, null);
                }
            }
        }).start();
        setServiceState(1);
    }

    public void disconnect() {
        Logger.log("skat", "doDisconnect");
        this.busy.set(false);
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
        this.connection = null;
        ServiceNotification.remove(this);
        stopForeground(true);
    }

    public void sendRequest(String cmd, String data, ChatSendCallback callback) {
        this.connection.request(cmd, data, callback);
    }

    public void sendJsonRequest(String cmd, JSONObject data, ChatSendCallback callback) {
        this.connection.requestJson(cmd, data, callback);
    }

    public void broadcastState() {
        boolean profileChangeEnabled = this.profiles.size() > 1;
        int profileId = this.activeProfileId;
        Profile profile;
        String profileName;
        if (profileId > 0) {
            profile = (Profile) this.profilesById.get(profileId, null);
            profileName = profile != null ? profile.getName() : null;
        } else {
            profile = null;
            profileName = null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("profile", profile != null ? profile.toJson().toString() : null);
        bundle.putString("profileName", profileName);
        bundle.putBoolean("profileChangeEnabled", profileChangeEnabled);
        this.messageSender.send("SkatServiceState", 3, bundle, true);
        proposeProfile();
    }
}
