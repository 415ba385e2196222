package su.zenlebex.client305_MVGroupTechnologics.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import entities.OrderRecord;
import location.LocationTracker;
import messaging.MessageSender;
import notifications.ForegroundNotification;
import notifications.OrderNotifications;
import overlay.OverlayHelper;
import app.common.SoundPlayer;
import storage.DatabaseHelper;
import taximeter.TaximeterController;
import util.ConnectionManager;
import util.EventHub;
import app.ui.Logger;
import util.StringUtils;
import validation.OrderValidator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.OrderExtra;
import su.zenlebex.client305_MVGroupTechnologics.model.PendingOrder;
import su.zenlebex.client305_MVGroupTechnologics.model.TaximeterData;
import su.zenlebex.client305_MVGroupTechnologics.push.FCMessagingService;
import su.zenlebex.client305_MVGroupTechnologics.rentanex.RentanexResult;

public class SkatService extends Service implements LocationTracker.Listener, EventHub.Listener {
    public OrderState orderState;
    private Toast toast;
    private LocationAddressTask addressTask;
    private Thread workerThread;
    private LocationTracker locationTracker;
    public Location lastLocation;
    private Location networkLocation;
    private PowerManager.WakeLock wakeLock;
    private Timer timer;
    private int retryCount;
    public OverlayHelper dataStore;
    public TaximeterController checkTaximeter;
    public MessageSender broadcaster;
    public SoundPlayer soundPlayer;
    public ConnectionManager connectionManager;
    public OfflineOrderHandler offlineOrderHandler;
    public boolean backgroundMode;
    public DatabaseHelper database;
    private Geocoder geocoder;
    public SharedPreferences preferences;
    private String currentAddress;
    public int connectionState = 1;
    public final ListenerList balanceListeners = new ListenerList();
    public final ListenerList orderListeners = new ListenerList();
    public final ListenerList taximeterListeners = new ListenerList();
    protected boolean firstStart = true;
    private final Map pendingOrders = new HashMap<>();
    private AtomicBoolean connecting = new AtomicBoolean(false);
    public AtomicBoolean loggingIn = new AtomicBoolean(false);
    public String serverMessage = "";
    public boolean registered = false;
    public Session session = null;
    private String balance = "0";
    public List bannedKeys = new ArrayList<>();
    public Integer closingOrderId = null;
    public long lastActivityTime = 0L;
    public final Map pendingMessages = new LinkedHashMap<>();
    public Integer selectedOrderId = null;
    public Integer offeredOrderId = null;
    public int reconnectDelay = 10;
    public Integer driverStatus = 1;
    private String[] confirmKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};
    public boolean autoAccept = false;
    private final List queuedCommands = new ArrayList<>();
    private Map extrasCache = new HashMap<>();
    public boolean syncing = false;
    public List messageQueue = new ArrayList<>();
    public int unreadCount = 0;
    public SparseArray globalExtras = new SparseArray<>();
    boolean destroyed = false;

    private static class LocationAddressTask extends AsyncTask<Location, String, String> {
        private final Geocoder geocoder = new Geocoder(App.getContext(), Locale.ENGLISH);

        public LocationAddressTask() {
        }

        @Override
        protected void onPostExecute(String str) {
            showAddress(str);
        }

        @Override
        protected String doInBackground(Location... locObjects) {
            Location locObj = locObjects[0];
            int lastDate = App.getPreferences().getInt("last_location_date", 0);
            Date date = lastDate != 0 ? new Date(lastDate) : null;
            Calendar calendar = Calendar.getInstance();
            // Field 5 is Calendar.DATE, so this moves the reference point one day back.
            calendar.add(5, -1);
            // The address is looked up at most once a day
            if (date != null && date.after(calendar.getTime())) {
                return "";
            }
            try {
                List<Address> fromLocation = this.geocoder.getFromLocation(locObj.getLatitude(), locObj.getLongitude(), 1);
                if (fromLocation.size() > 0) {
                    Address address = fromLocation.get(0);
                    String regionPart = address.getLocality();
                    String adminArea = address.getAdminArea();
                    if (adminArea != null) {
                        // For example, country "DE", admin area "Bavaria" and locality "Munich"
                        // give "DE, Bavaria, Munich"; without an admin area the result is "DE,
                        // Munich".
                        regionPart = String.format("%s, %s", adminArea, regionPart);
                    }
                    String address2 = String.format("%s, %s", address.getCountryCode(), regionPart);
                    Date nowDate = new Date();
                    String storedAddress = App.getPreferences().getString("location_address", "");
                    if (StringUtils.isEmpty(storedAddress) || !address2.equals(storedAddress)) {
                        // commit writes synchronously, so the new address is stored before
                        // subscriptions are updated.
                        try {
                            SharedPreferences.Editor edit = App.getPreferences().edit();
                            edit.putString("location_address", address2);
                            edit.putInt("last_location_date", (int) nowDate.getTime());
                            edit.commit();
                            FCMessagingService.updateSubscriptions();
                        } catch (Exception e) {
                            Logger.log("skat", "Ошибка установки местоположения в настройки: " + e.getLocalizedMessage());
                        }
                    } else {
                        // If the address has not changed, only the date is refreshed, and apply is
                        // enough because nothing after it reads the value.
                        try {
                            SharedPreferences.Editor edit = App.getPreferences().edit();
                            edit.putInt("last_location_date", (int) nowDate.getTime());
                            edit.apply();
                        } catch (Exception e) {
                            Logger.log("skat", "Ошибка установки даты местоположения в настройки: " + e.getLocalizedMessage());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The task always yields an empty string, so showAddress never receives an address.
            return "";
        }

        protected void showAddress(String address) {
        }
    }

    @Override
    public void onDestroy() {
        EventHub.unregister(this);
        super.onDestroy();
        // The location, timer, taximeter and order state are stopped here; the connection manager
        // is closed only after the wake lock is handled.
        this.locationTracker.stop();
        disconnect();
        this.timer.cancel();
        this.checkTaximeter.stop();
        this.orderState.release();
        try {
            // The wake lock is released only when held, and any failure is logged so that the
            // connection manager below is still closed.
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        } catch (Exception e) {
            Logger.log("SkatService", "Wake lock cancel error");
        }
        this.connectionManager.close();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location.isFromMockProvider()) {
            Logger.log("SkatService", "Ignoring mock location");
            Toast.makeText(getApplicationContext(), R.string.fake_coord_ignored, 0).show();
            return;
        }
        // Network fixes are kept apart and never replace lastLocation, so listeners and the
        // taximeter only see fused or gps fixes.
        if (location.getProvider().equals("network")) {
            Logger.log("SkatService", "Network location " + location.getLatitude() + "," + location.getLongitude());
            this.networkLocation = location;
            return;
        }
        // A gps fix always marks the service active, while a fused fix does so only when it is not
        // active yet.
        if ((!isActive() && location.getProvider().equals("fused")) || location.getProvider().equals("gps")) {
            setActive(true);
        }
        this.lastLocation = location;
        // An AsyncTask can be executed only once, so the address lookup runs at most once for this
        // task instance, on the first usable fix.
        if (this.addressTask.getStatus() == AsyncTask.Status.PENDING) {
            this.addressTask.execute(this.lastLocation);
        }
        checkAutoRegistration(false);
        if (isActive()) {
            // Each getBroadcastItems call here is paired with finishBroadcast after the loop, and
            // one failing listener does not stop the others.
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
            this.broadcaster.broadcast("SkatServiceState", 7, bundle, true);
        }
        this.checkTaximeter.setGpsAvailable(isActive());
        if (this.checkTaximeter.isRunning()) {
            // Fixes are passed to the taximeter only while it is running.
            this.checkTaximeter.addLocation(location);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The flag is set on the first call, so later onStart calls return at once and nothing is
        // started twice.
        if (this.destroyed) {
            return;
        }
        this.destroyed = true;
        super.onStart(intent, startId);
        setState(1);
        registerCommandListener();
        startTimers();
        this.locationTracker.start(1000L);
        if (this.preferences.contains("mainServer")) {
            FirebaseCrashlytics.getInstance().setCustomKey("server", this.preferences.getString("mainServer", ""));
            FirebaseCrashlytics.getInstance().setCustomKey("reserv_server", this.preferences.getString("reservServer", ""));
        }
        // With asklogin set, no connection is made; state 12 is broadcast instead.
        if (!this.preferences.getBoolean("asklogin", false)) {
            if (this.preferences.contains("mainServer")) {
                try {
                    if (false) {
                        throw (RemoteException) null;
                    }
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
        this.broadcaster.broadcast("SkatServiceState", 12, null, true);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        ForegroundNotification.show(this);
        // Intents that arrive before connectionState reaches 2 are queued in messageQueue instead
        // of being handled at once.
        if (this.connectionState >= 2) {
            handleIntent(intent);
        } else {
            this.messageQueue.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    private class GpsTrackTask extends TimerTask {
        @Override
        public void run() {
            Order activeOrder = orderState.currentOrder;
            // Without a live active fix, the last known location is sent, or "$GPS;0;0" when there
            // is none.
            if (lastLocation == null || !isActive()) {
                Logger.log("skat", "нет координаты GPS");
                if (getLastLocation(SkatService.this) != null) {
                    // Locale.ENGLISH keeps a dot as the decimal separator, and longitude goes
                    // before latitude in this message.
                    sendMessage(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", Double.valueOf(getLastLocation(SkatService.this).getLongitude()), Double.valueOf(getLastLocation(SkatService.this).getLatitude()), Float.valueOf(getLastLocation(SkatService.this).getSpeed()), Float.valueOf(getLastLocation(SkatService.this).getBearing())));
                } else {
                    sendMessage("$GPS;0;0");
                }
                // A track is sent only while the taximeter runs or "tracks.by_type" is in
                // bannedKeys.
                if (lastLocation != null && (checkTaximeter.isRunning() || bannedKeys.contains("tracks.by_type"))) {
                    if (activeOrder != null) {
                        sendTrack(activeOrder);
                    }
                }
            } else {
                sendMessage(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", Double.valueOf(lastLocation.getLongitude()), Double.valueOf(lastLocation.getLatitude()), Float.valueOf(lastLocation.getSpeed()), Float.valueOf(lastLocation.getBearing())));
                if (activeOrder != null) {
                    if (checkTaximeter.isRunning() || bannedKeys.contains("tracks.by_type")) {
                        sendTrack(activeOrder);
                    }
                }
            }
        }
    }

    public void cancelOrderWithNotice(Integer orderId, boolean resetClosing, Integer status, boolean notify) {
        PendingOrder removedPendingOrder = removePendingOrder(orderId);
        // The cancel notice and sound are given only when the order was not still waiting in
        // pendingOrders, so cancelling an order that was only offered stays silent.
        if (notify && removedPendingOrder == null) {
            String string = getString(R.string.order_cancelled);
            Order storedOrder = database.orders.findById(orderId);
            if (storedOrder != null) {
                string = string + "\n" + storedOrder.toString();
            }
            showNotification(102, string);
            soundPlayer.playWithForce("sound:order:canceled", true);
        }
        finishOrder(orderId, resetClosing, status);
    }

    public void finishOrder(Integer orderId, boolean resetClosing, Integer status) {
        removeOrder(orderId, resetClosing, status, false);
    }

    public void loadOrderExtras(Order order) {
        if (order.hasExtras()) {
            for (OrderExtra orderExtra : (List<OrderExtra>) order.getExtras()) {
                // An extra id of 0 is skipped, and an extra that already has a global extra is
                // left as it is.
                if (orderExtra.getExtraId() != 0 && orderExtra.getGlobalExtra() == null) {
                    orderExtra.setGlobalExtra(getGlobalExtra(orderExtra.getExtraId()));
                }
            }
        }
    }

    public synchronized void removeOrder(Integer orderId, boolean resetClosing, Integer status, boolean skipNextOrder) {
        // A null id makes this a no-op, before any lock on orderState is taken.
        if (orderId == null) {
            return;
        }
        synchronized (this.orderState) {
            this.offlineOrderHandler.remove(orderId.toString());
            Order activeOrder = this.orderState.currentOrder;
            boolean wasActive = activeOrder != null && orderId.equals(activeOrder.getId());
            if (wasActive) {
                this.orderState.clear();
                this.orderState.resetTimers();
                this.orderState.resetFlags();
                this.checkTaximeter.reset();
            }
            // The stored order is read before a possible delete so that it can still be reported
            // to listeners below with its new status.
            Order storedOrder = this.database.orders.findById(orderId);
            if (OrderValidator.isClosed(status)) {
                this.database.orders.delete(orderId);
            }
            if (this.checkTaximeter.isRunning() && this.checkTaximeter.getOrder() != null && orderId.equals(this.checkTaximeter.getOrder().getId())) {
                this.checkTaximeter.setOrder(null);
            }
            if (resetClosing && this.closingOrderId != null && this.closingOrderId.equals(orderId)) {
                this.closingOrderId = null;
            }
            if (storedOrder != null) {
                storedOrder.setStatus(status);
                // A closed order is broadcast without saving, so it is not written back after
                // being deleted above.
                notifyOrderUpdated(storedOrder, !OrderValidator.isClosed(status));
            } else {
                // An order not in the database is reported as a bare record holding only the id
                // and status, and is never saved.
                Order order = new Order();
                order.setId(orderId);
                order.setStatus(status);
                notifyOrderUpdated(order, false);
            }
            // A next order is picked only when the removed order was the active one; if none is
            // left, auto-registration is checked instead.
            if (wasActive && !skipNextOrder) {
                Order nextOrder = this.database.orders.getNextOrder();
                if (nextOrder != null) {
                    setActiveOrder(nextOrder, true);
                } else {
                    checkAutoRegistration(true);
                }
            }
        }
    }

    public void syncOrders(List list) {
        List savedOrders = new ArrayList<>();
        List<OrderRecord> records = this.database.orders.getAll();
        for (OrderRecord record : records) {
            boolean exists = false;
            Iterator<Order> iterator = list.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                if (iterator.next().getId().equals(record.orderId)) {
                    exists = true;
                    break;
                }
            }
            // A local record missing from the incoming list is deleted, so an empty list clears
            // every stored order.
            if (!exists) {
                this.database.orders.delete(record.getId());
            }
        }
        for (Order order : (List<Order>) list) {
            // Listeners receive the instances returned by save, not the ones passed in.
            savedOrders.add(this.database.orders.save(order));
        }
        notifyOrderListeners(savedOrders);
    }

    public void notifyTaximeterOrder(Order order) {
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
        Order currentOrder = orderState.currentOrder;
        // An active order without an id sends nothing, since every payload below is keyed by that
        // id.
        if (currentOrder != null && currentOrder.getId() == null) {
            return;
        }
        // Cost is passed on in hundredths
        long costValue = cost.setScale(2, RoundingMode.HALF_DOWN).unscaledValue().longValue();
        TaximeterData data = new TaximeterData(orderState.currentOrder.getId(), isCountdown, isPaused, isRunning, speed,
                costValue, distance, tripTime, waitTime, waitSeconds, status, distanceText, timeText, tariffName);
        for (TaximeterCallback callback : (ArrayList<TaximeterCallback>) taximeterListeners.getBroadcastItems()) {
            try {
                callback.onTaximeterData(orderState.currentOrder.getId(), data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        taximeterListeners.finishBroadcast();
        Bundle bundle = new Bundle();
        bundle.putInt("orderId", orderState.currentOrder.getId());
        bundle.putParcelable("data", data);
        broadcaster.broadcast("SkatServiceState", 5, bundle, true);
    }

    public void updateOrder(Order order) {
        notifyOrderUpdated(order, true);
    }

    public void notifyOrderUpdated(Order order, boolean save) {
        loadOrderExtras(order);
        if (save) {
            // The order is saved before the taximeter tariff values are merged in, so the merged
            // values reach listeners and broadcasts but not the database.
            database.orders.save(order);
        }
        Order activeOrder = getActiveOrder();
        Order taximeterOrder = checkTaximeter.getData().trip.order;
        // Tariff values are merged only while the taximeter is running and this order is the
        // active one.
        if (checkTaximeter.isRunning() && activeOrder != null && activeOrder.getId().equals(order.getId()) && taximeterOrder != null) {
            order.setTariffValues(order.mergeTariffValues(taximeterOrder.getTariffValues(checkTaximeter.getData().trip.tariff)));
        }
        for (OrderCallback callback : (ArrayList<OrderCallback>) orderListeners.getBroadcastItems()) {
            try {
                callback.onOrderChanged(order);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();
        Bundle bundle = new Bundle();
        bundle.putInt("orderId", order.getId());
        bundle.putParcelable("order", order);
        broadcaster.post("SkatServiceState", 10, bundle);
        reloadOrders();
    }

    public boolean hasActiveOrder() {
        return orderState.currentOrder != null;
    }

    public void sendCountdown(int seconds) {
        // The countdown goes out as negative seconds, so 30 seconds left is sent as -30. Callers
        // must have an active order, because its id is read without a null check.
        if (!checkTaximeter.isRunning() && !checkTaximeter.getData().settings.countdownDisabled) {
            TaximeterData data = new TaximeterData(orderState.currentOrder.getId(), false, false, false, 0.0F, 0L, 0.0F,
                    0, 0, -seconds, 0, "0", "0", "");
            for (TaximeterCallback callback : (ArrayList<TaximeterCallback>) taximeterListeners.getBroadcastItems()) {
                try {
                    callback.onTaximeterData(orderState.currentOrder.getId(), data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            taximeterListeners.finishBroadcast();
            Bundle bundle = new Bundle();
            bundle.putInt("orderId", orderState.currentOrder.getId());
            bundle.putParcelable("data", data);
            broadcaster.broadcast("SkatServiceState", 5, bundle, true);
        }
    }

    /**
     * Removes pending orders up to the first one that has not timed out yet and returns that one.
     */
    public PendingOrder pollPendingOrder() {
        // This emptiness check runs before the lock is taken, so it is only a fast exit; the real
        // scan is done under the pendingOrders lock.
        boolean empty = pendingOrders.isEmpty();
        PendingOrder order = null;
        if (empty) {
            return null;
        }
        synchronized (pendingOrders) {
            long currentTimeMillis = System.currentTimeMillis();
            List handledIds = new ArrayList<>();
            for (Map.Entry entry : (Set<Map.Entry>) pendingOrders.entrySet()) {
                PendingOrder pendingOrder = (PendingOrder) entry.getValue();
                handledIds.add((Integer) entry.getKey());
                OrderNotifications.cancel(this, (Integer) entry.getKey());
                if (pendingOrder.getMode() == 2) {
                    checkOrderTimeout(null, 0L);
                }
                // The first entry whose timeout is still ahead is returned, but it is also added
                // to handledIds above, so it leaves the map along with every expired entry before
                // it.
                if (pendingOrder.getTimeoutTimestamp() >= currentTimeMillis) {
                    order = pendingOrder;
                    break;
                }
            }
            // Removal happens after the loop because removing from a HashMap while iterating its
            // entry set would throw ConcurrentModificationException.
            for (Integer orderId : (List<Integer>) handledIds) {
                pendingOrders.remove(orderId);
            }
            return order;
        }
    }
}
