package su.zenlebex.client305_MVGroupTechnologics.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import skat.connection.SkatClient;
import entities.GlobalExtraData;
import geo.LocationTracker;
import geo.LocationTrackerFactory;
import helpers.ForegroundController;
import helpers.OrderNotifier;
import helpers.WidgetUpdater;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import messaging.MessageSender;
import meter.Taximeter;
import notifications.NotificationManager2;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import overlay.OverlayHelper;
import app.common.SoundPlayer;
import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.MainActivity;
import su.zenlebex.client305_MVGroupTechnologics.model.BonusAccount;
import su.zenlebex.client305_MVGroupTechnologics.model.GlobalExtra;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.Place;
import su.zenlebex.client305_MVGroupTechnologics.model.Profile;
import su.zenlebex.client305_MVGroupTechnologics.model.Rate;
import su.zenlebex.client305_MVGroupTechnologics.model.User;
import app.ui.ChatSendCallback;
import utils.ConnectionManager;
import utils.ForegroundMonitor;
import app.ui.Logger;
import utils.StringUtils;
import validation.OrderValidator;

/**
 * Long-running service that owns the server connection, the active order, the taximeter and
 * location tracking, and fans state out to the registered callback lists.
 */
public class SkatService extends Service implements LocationTracker.Listener, ForegroundMonitor.Listener
{
	public OrderState orderState;
	public ChatManager chat;
	public SkatClient connection;
	private LocationTracker gpsProvider;
	private ClientCallback.Stub callbackHandler;
	public Location lastLocation;
	private Location lastLocation2;
	public com.github.zafarkhaja.semver.c_2 serverVersion;
	private PowerManager.WakeLock wakeLock;
	private int counterG;
	private Timer timer;
	private int counterH;
	public OverlayHelper dataStore;
	public NotificationManager2 notificationManager;
	public Taximeter taximeter;
	public MessageSender broadcaster;
	public TaximeterNotStartedNotificator taximeterNotStartedNotificator;
	public SoundPlayer soundPlayer;
	public ConnectionManager connectionManager;
	public DatabaseHelper dataStore2;
	public SharedPreferences preferences;
	public int connectionState = 1;
	private boolean active3 = false;
	public final CallbackList orderListeners = new CallbackList();
	public final CallbackList chatListeners = new CallbackList();
	public final CallbackList messageListeners = new CallbackList();
	public final CallbackList profileListeners = new CallbackList();
	public final CallbackList locationListeners = new CallbackList();
	public final CallbackList taximeterListeners = new CallbackList();
	public final CallbackList banListeners = new CallbackList();
	public Handler handler = new Handler();
	protected boolean reconnectEnabled = true;
	protected boolean stopping = false;
	private final Map activeRequests = new HashMap<>();
	private AtomicBoolean busy = new AtomicBoolean(false);
	public int lastIndex = 0;
	public String lastMessage = "";
	private StateHolder stateHolder = new StateHolder();
	public boolean confirmed = false;
	public int attemptCount = 0;
	public boolean ready = false;
	public int retryCount = 0;
	public CheckDialog checkDialog = null;
	private BonusAccount bonusAccount = null;
	private String appVersion = "0";
	public List bannedKeys = new ArrayList<>();
	public Integer finishedOrderId = null;
	public Integer pendingOrderId = null;
	public int checkIntervalSec = 10;
	private String[] confirmPrefKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};
	private Integer gpsInterval = 30000;
	public User currentUser = null;
	private Map banReasons = new HashMap<>();
	public int activeProfileId = 0;
	public List profiles = new ArrayList<>();
	public SparseArray profilesById = new SparseArray<>();

	/**
	 * Makes the given order the active one; null clears it. While the taximeter is running, any
	 * other order is rejected as busy instead of replacing the current one.
	 */
	public void setActiveOrder(Order order, boolean noReceipt)
	{
		Logger.info("skat", "Установка активного заказа");
		if(order == null) {
			orderState.clearOrder();
			return;
		}
		// The preference must hold an integer string (seconds, default 15), or parseInt throws.
		int orderConfirmTimeout = Integer.parseInt(preferences.getString("timeselect_timeout", "15"));
		// Unconfirmed orders are stored with status 5 before the taximeter check, so even rejected
		// ones are saved that way.
		if(!order.isConfirmed()) {
			order.setStatus(5);
			updateOrder(order);
		}
		Integer orderId = order.getId();
		Integer orderStatus = order.getStatus();
		Rate rate = order.getRate();
		confirmed = false;
		if(taximeter.isRunning()) {
			Logger.info("skat", "Запущен таксометр, игнорируем заказ");
			// An order with the same id as the current one is dropped silently, with no receipt
			// and no reject.
			if(!orderId.equals(orderState.getOrderId())) {
				Logger.info("skat", "Отклоняем заказ [C]");
				if(!noReceipt) {
					sendMessage("$RCV;" + orderId);
				}
				if(lastLocation != null) {
					// Locale.ENGLISH keeps a dot as the decimal separator. Longitude goes before
					// latitude.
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
		pendingOrderId = null;
		finishedOrderId = null;
		// Reset, timer setup and notifications run under the orderState lock, so other users of
		// that lock never see a half-built order.
		synchronized(orderState) {
			orderState.reset();
			orderState.setOrder(order);
			if(order.isConfirmed()) {
				Logger.info("skat", "Заказ уже подтвержден, таймер не запускаем");
				// A confirmed order with no status, or status 5 or 1, is moved to 2. The status is
				// read again below, so this change affects the timer branches.
				if(orderState.order.getStatus() == null ||
					orderState.order.getStatus() == 5 ||
					orderState.order.getStatus() == 1) {
					setOrderStatus(2);
				}
				if(orderState.order.getStatus() != null && (orderState.order.getStatus() == 3 || orderState.order.getStatus() == 11)) {
					orderState.markOnTheWay();
				}
			} else {
				// Unconfirmed orders get a countdown of the confirmation timeout to accept them.
				orderState.timerExpired = false;
				orderState.setTimeLeft(orderConfirmTimeout);
				orderState.startTimer();
				orderState.notifyNewOrder();
			}
			orderState.notifyChanged();
			if(!noReceipt) {
				sendMessage("$RCV;" + orderId);
			}
			if(order.getPlaces() != null) {
				JSONArray orderNodes = new JSONArray();
				for(Place node : (List<Place>) order.getPlaces()) {
					orderNodes.put(node.toJson());
				}
			}
			// Must run before the timers below: it resets the taximeter and sets checkIntervalSec,
			// which the status 11 branch uses. A null rate keeps the previous values.
			applyRate(rate);
			order.setTaximeterState(taximeter.getState());
			updateOrder(order);
			loadOrderExtras(order);
			// orderStatus was captured after the status 5 change above, not after
			// setOrderStatus(2).
			if(!OrderValidator.isValid(orderStatus)) {
				requestOrder(order);
				String orderMessage = order.toSpeechText(this);
				connectionManager.showMessage(orderMessage);
				// Speech starts only once the order sound has finished.
				soundPlayer.playWithCallback("orderSound", () -> speakNow(orderMessage));
			}
			Integer status = orderState.order.getStatus();
			if(status != null) {
				if(status == 10 ||
					status == 11) {
					DateTime ts = DateTime.now();
					if(status == 11) {
						// Remaining wait is checkIntervalSec minutes minus seconds since going on
						// the way, e.g. 10 min and 130 s passed gives 600 - 130 = 470 s.
						int timePassed = Seconds.secondsBetween(new DateTime(orderState.order.getOnTheWayTime()), ts).getSeconds();
						orderState.setTimeLeft(checkIntervalSec * 60 - timePassed);
						orderState.markOnTheWay();
					}
					if(status == 10) {
						// With a time limit, 5 min and 90 s since accepting gives 300 - 90 = 210
						// s. Without one, the time left starts negative at minus the elapsed
						// seconds.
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
				// Needs both a status time and a time limit; otherwise no timer is started for
				// these statuses.
				if((status == 60 || status == 2)
					&& orderState.order.getStatusTime() != null && orderState.order.getTimeLimit() != null) {
					int endTime = Seconds.secondsBetween(new DateTime(orderState.order.getStatusTime()), DateTime.now()).getSeconds();
					orderState.setTimeLeft(orderState.order.getTimeLimit() * 60 - endTime);
					orderState.startTimer();
					soundPlayer.play("sound:order:confirmed");
				}
			}
		}
	}

	/**
	 * Returns a copy of the profiles, nearest first. Location falls back from lastLocation to
	 * lastLocation2, then the last GPS fix, then the last network fix. The provider is asked only
	 * when a location permission is granted.
	 */
	public List getSortedProfiles() {
		Location location = lastLocation;
		if(location == null) {
			location = lastLocation2;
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
		List sortedList = new ArrayList(profiles);
		for(Object aSortedList : sortedList) {
			Profile p = (Profile) aSortedList;
			Location l = new Location("");
			l.setLatitude(p.getLatitude());
			l.setLongitude(p.getLongitude());
			// Distance is in metres and is written onto the shared Profile objects, not only onto
			// the copy. It is null when no location is known.
			p.setDistance(location != null ? (double) location.distanceTo(l) : null);
		}
		// Profiles without a known distance come first
		Collections.sort(sortedList, new Comparator<Profile>() {
			@Override
			public int compare(Profile o1, Profile o2) {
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
		connection.sendNumber("SETPROFILE", profileId, new ChatSendCallback() {
			@Override
			public void onResult(String cmdName, String error, List args) {
				if(error == null) {
					// The active profile changes only after the server accepts the request.
					activeProfileId = profileId;
					broadcastState();
				} else {
					Logger.warn("skat", String.format("%s %s", error, args));
					String errorMsg = getString(R.string.profile_change_error);
					// For a ProfileException, the server's first argument replaces the generic
					// error text.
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
		if(rate == null) {
			Logger.warn("skat", "Тариф отсутсвует");
			return;
		}
		taximeter.reset();
		taximeter.setRate(rate);
		// The free wait is in minutes; setActiveOrder multiplies checkIntervalSec by 60.
		checkIntervalSec = taximeter.getFreeWaitMinutes();
	}

	/**
	 * Order follows the HashMap keys and is therefore unspecified. Unknown keys get an empty
	 * message: they are skipped without reasons and yield just the reason text with them.
	 */
	public List getBanList(boolean withReasons) {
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
					// The admin reason goes on its own line.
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
		// Cleared first, so a null or empty object lifts every ban. A JSONException keeps the
		// entries read before it.
		banReasons.clear();
		if(json == null || json.length() == 0) {
			WidgetUpdater.update(this);
			return;
		}
		try {
			Iterator it = json.keys();
			while(it.hasNext()) {
				String key = (String) it.next();
				// JSON null is stored as null and then shown as a ban without a reason.
				banReasons.put(key, json.isNull(key) ? null : json.getString(key));
			}
		} catch(JSONException ex) {
		}
		WidgetUpdater.update(this);
		// The notification is shown only when at least one ban key was received.
		showNotification(101, banMessage + "\n" + StringUtils.join(getBanList(true), "\n"));
	}

	public User getUser() {
		// Parsed from preferences once and cached. A missing or empty value returns null and is
		// tried again on the next call.
		if(currentUser == null) {
			String data = preferences.getString("user", null);
			if(!StringUtils.isEmpty(data)) {
				currentUser = new User(data);
			}
		}
		return currentUser;
	}

	public void setState(int state) {
		connectionState = state;
		WidgetUpdater.update(this);
		// Each listener's exception is caught so the rest are still notified. finishBroadcast must
		// always follow getBroadcastItems.
		for(StatusCallback listener : (ArrayList<StatusCallback>) orderListeners.getBroadcastItems()) {
			try {
				listener.onStatusCode(state);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		orderListeners.finishBroadcast();
	}

	public synchronized GlobalExtra getGlobalExtra(int id) {
		GlobalExtraData data = (GlobalExtraData) dataStore2.globalExtras.get(id);
		if(data != null) {
			return new GlobalExtra(data);
		} else {
			return null;
		}
	}

	/**
	 * These methods share the service lock, so readers never see the list between clear and
	 * refill. Rates must already be loaded into the taximeter to resolve rate ids.
	 */
	public synchronized void loadGlobalExtras(String data) {
		dataStore2.globalExtras.clear();
		try {
			JSONArray globalExtraList = new JSONArray(data);
			for(int i = 0; i < globalExtraList.length(); i++) {
				GlobalExtra extra = new GlobalExtra(globalExtraList.getJSONObject(i));
				if(extra.getRateId() != null) {
					extra.setRate(taximeter.findRate(extra.getRateId()));
				}
				dataStore2.globalExtras.put(extra.data);
			}
		} catch(JSONException ex) {
			ex.printStackTrace();
		}
	}

	public synchronized List getGlobalExtras() {
		List extras = new ArrayList();
		List list = dataStore2.globalExtras.getAll();
		if(list == null) return extras;
		for(GlobalExtraData extra : (List<GlobalExtraData>) list) {
			extras.add(new GlobalExtra(extra));
		}
		return extras;
	}

	public void setActive(boolean state) {
		active3 = state;
		notifyZoneChanged();
	}

	@Override
	public void onLocationError(int cause) {
		Logger.info("SkatService", String.format("location error: %d", cause));
		if(isActive()) {
			setActive(false);
			taximeter.setLocationAvailable(false);
		}
		// Only cause 1 recreates the tracker. It restarts with gpsInterval in milliseconds.
		if(cause == 1) {
			gpsProvider.stop();
			gpsProvider = LocationTrackerFactory.create(getApplicationContext(), this);
			gpsProvider.start(gpsInterval);
		}
	}

	public boolean isActive() {
		return active3;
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
		counterG = g;
		counterH = h;
		notifyZoneChanged();
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void handleIntent(Intent intent) {
		if(intent == null) return;
		String action = intent.getAction();
		if(action == null) return;
		// Actions are checked one by one. A missing id extra becomes -1.
		if(action.equals("chat.reply")) {
			chat.handleReply(intent);
		}
		if(action.equals("notify.hide")) {
			int notificationId = intent.getIntExtra("notify.id", -1);
			notificationManager.cancel(notificationId);
		}
		if(action.equals("order.dismiss")) {
			int orderId = intent.getIntExtra("order.order_id", -1);
			OrderNotifier.dismiss(this, orderId);
			removePendingOrder(orderId);
			try {
				callbackHandler.setTheme(orderId);
			} catch(RemoteException ex) {
			}
		}
	}

	public void showToast(final String text, final boolean longDuration) {
		// Posted through the handler so the toast is shown on the handler's thread whatever thread
		// calls this.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	public boolean hasActiveRequests() {
		return !activeRequests.isEmpty();
	}

	public void requestOrder(Order order) {
		requestOrder(order, 1);
	}

	public boolean isBanned(String key) {
		return bannedKeys.contains(key);
	}

	public void requestOrder(Order order, int mode) {
		requestOrder(order, mode, null);
	}

	/**
	 * A null timeout reads the same preference as setActiveOrder, in seconds.
	 */
	public void requestOrder(Order order, int mode, Integer timeout) {
		if(timeout == null) {
			String value = preferences.getString("timeselect_timeout", "15");
			Objects.requireNonNull(value);
			timeout = Integer.parseInt(value);
		}
		// For example, a 15 s timeout gives a deadline 15000 ms from now.
		long deadline = System.currentTimeMillis() + timeout.intValue() * 1000;
		Logger.debug("SkatService", "Asking for order #" + order.getId() + ", timeout " + timeout + " sec = " + deadline);
		// Mode 2 always goes straight to the pending list; the || skips notifyOrderAccepted for
		// it. Other modes become pending only when that call returns false.
		if(mode == 2 || !notifyOrderAccepted(order, mode, deadline)) {
			addPendingOrder(order, mode, deadline);
			if(mode != 2 && OverlayHelper.shouldBringToFront(this)) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addCategory("android.intent.category.LAUNCHER");
				intent.setAction("android.intent.action.MAIN");
				// FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_BROUGHT_TO_FRONT
				intent.setFlags(272629760);
				startActivity(intent);
			}
		}
	}

	public void shutdown() {
		// Sent first, while the connection is still up.
		sendMessage("$EXIT");
		notificationManager.setActive(false);
		dataStore.setVisible(false);
		dataStore.setEnabled(false);
		taximeterNotStartedNotificator.cancel();
		ForegroundController.stop(this);
	}
}
