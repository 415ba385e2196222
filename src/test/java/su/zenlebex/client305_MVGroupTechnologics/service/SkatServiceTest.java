package su.zenlebex.client305_MVGroupTechnologics.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.DispatchServerProcess;
import su.zenlebex.client305_MVGroupTechnologics.event.EventManager;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.User;

@RunWith(RobolectricTestRunner.class)
public class SkatServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DispatchServerProcess> servers = new ArrayList<>();
    private DispatchServerProcess server;
    private ServiceController<SkatService> controller;
    private SkatService service;
    private SkatServiceBinder binder;
    private EventManager events;
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        server = startServer("secret");
        App.getPreferences(app).edit().putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.port))
                .putString("login", "driver").putString("password", "secret").commit();
        DatabaseHelper.getInstance(app).clearAll();
    }

    private DispatchServerProcess startServer(String password) throws Exception {
        DispatchServerProcess started = DispatchServerProcess.start(0, "driver", password);
        servers.add(started);
        return started;
    }

    @After
    public void stop() {
        if (controller != null)
            controller.destroy();
        for (DispatchServerProcess started : servers)
            started.close();
    }

    /** Starts the service as the app does, with a first intent, and binds to it with a status listener. */
    private void startService(Intent intent) throws Exception {
        controller = Robolectric.buildService(SkatService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        binder = SkatServiceBinder.Stub.asInterface(service.onBind(intent));
        binder.addRouteListener(new Listener());
        events = new EventManager(app);
        events.setService(binder);
    }

    private void logIn() throws Exception {
        startService(new Intent());
        server.await("$LGN;driver;secret;");
        waitFor(() -> service.connectionState == 2);
    }

    /** The bundles of a state event, as an EventManager subscriber gets them. */
    private List<Bundle> subscribe(String event, int code) {
        List<Bundle> received = new ArrayList<>();
        events.subscribe(event, code, (resultCode, bundle) -> received.add(bundle));
        return received;
    }

    /** Runs the main looper, its clock going on by the step, until the condition holds. */
    private void waitFor(BooleanSupplier condition, Duration step) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(30);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, Duration.ZERO);
    }

    /** The texts of the service's messages to the driver, the newest last. */
    private static List<String> texts(List<Bundle> notifications) {
        List<String> texts = new ArrayList<>();
        if (!notifications.isEmpty()) {
            for (Object item : notifications.get(notifications.size() - 1).getParcelableArrayList("notifications"))
                texts.add(((Notification) item).extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    @Test
    public void startsInTheForegroundLogsInAndSendsItsRequests() throws Exception {
        logIn();
        List<Bundle> session = subscribe("SkatServiceState", 8);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        server.await("$GETSMSTMPLTS");
        server.await("$;;GETPROFILESTATUS;");
        server.await("$GETRTS");
        server.await("$BLNC");
        server.await("$GETPOLYGONS");
        waitFor(() -> !session.isEmpty());
        assertEquals("1", session.get(0).getString("sessionId"));
        assertEquals("1", App.getPreferences(app).getString("sid", null));
        assertTrue(heard.contains("status 2"));
    }

    @Test
    public void aWrongLoginAndTheServersErrorsReachTheDriver() throws Exception {
        App.getPreferences(app).edit().putString("password", "wrong").commit();
        startService(new Intent());
        List<Bundle> ready = subscribe("SkatServiceState", 12);
        List<Bundle> notifications = subscribe("NotifyManager", 1);
        waitFor(() -> texts(notifications).contains("Wrong login or password"));
        assertFalse(ready.isEmpty());

        binder.login("driver", "secret");
        server.await("$LGN;driver;secret;");
        waitFor(() -> service.connectionState == 2);
        server.send("ERR;youban;Blocked;{\"balance\":\"debt\"}");
        waitFor(() -> texts(notifications).contains("Blocked\nBlocked for the balance: debt"));
        assertTrue(service.banned);
        server.send("ERR;nogps");
        waitFor(() -> "The server needs your location: turn GPS on".equals(ShadowToast.getTextOfLatestToast()));

        service.onStartCommand(new Intent("notify.hide").putExtra("notify.id", 1002100), 0, 2);
        waitFor(() -> !texts(notifications).contains("Wrong login or password"));
    }

    @Test
    public void aLostConnectionIsMadeAgainAndTheBackupServerTried() throws Exception {
        DispatchServerProcess backup = startServer("secret");
        App.getPreferences(app).edit().putString("reservServer", "127.0.0.1")
                .putString("reservPort", String.valueOf(backup.port)).commit();
        logIn();
        server.close();
        waitFor(() -> service.connectionState == 0);
        waitFor(() -> service.connectionState == 3, Duration.ofSeconds(1));
        backup.await("$LGN;driver;secret;");
    }

    @Test
    public void theSessionsStateReachesItsListeners() throws Exception {
        logIn();
        List<Bundle> users = subscribe("SkatServiceState", 9);
        List<Bundle> profiles = subscribe("SkatServiceState", 3);
        server.send("SERVERINFO;{\"version\":\"2.1.0\",\"features\":[\"cmd.dordsjson\"]}");
        server.send("SETTINGS;gps_interval=60;cfrmTime=1");
        server.send("USR_JSON;{\"id\":\"7\",\"name\":\"Ivan\",\"city_id\":3}");
        server.send("USR_CODE;123;3;4;7");
        server.send("BLNC;150.5");
        server.send("BONUSACCOUNT;20");
        server.send("PREPAIDTIME;30");
        server.send("PROFILESTATUS;{\"active\":1,\"available\":[{\"id\":1,\"name\":\"City\"},{\"id\":2,\"name\":\"Airport\"}]}");
        server.send("REQUEST_SESSION_INIT;Shift;100;{\"type\":\"prepay\",\"duration\":60}");
        waitFor(() -> heard.contains("session Shift 100.0 60"));

        assertEquals("2.1.0", service.serverVersion.toString());
        assertTrue(service.isBanned("cmd.dordsjson"));
        assertEquals("60", service.preferences.getString("gps_interval", null));
        assertTrue(service.preferences.getBoolean("cfrmTime", false));
        assertTrue(heard.contains("settings") && heard.contains("prepaid 30"));
        Bundle last = users.get(users.size() - 1);
        last.setClassLoader(User.class.getClassLoader());
        JSONObject user = ((User) last.getParcelable("user")).toJson();
        assertEquals("Ivan 123 150.5 20", user.getString("name") + " " + user.getString("code") + " "
                + user.getDouble("balance") + " " + user.getInt("bonus"));
        assertEquals("City", profiles.get(profiles.size() - 1).getString("profileName"));
        assertTrue(profiles.get(profiles.size() - 1).getBoolean("profileChangeEnabled"));
        server.await("$RGNS");

        binder.openChat("$SESSION_INIT");
        server.await("$SESSION_INIT");
        binder.setVisible(2);
        assertTrue(server.await("$;").endsWith(";SETPROFILE;2"));
    }

    @Test
    public void aFixIsBroadcastAndSentOnTheTimer() throws Exception {
        App.getPreferences(app).edit().putString("gps_interval", "1").commit();
        logIn();
        List<Bundle> fixes = subscribe("SkatServiceState", 7);
        Location location = new Location("gps");
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        location.setSpeed(10);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        waitFor(() -> !fixes.isEmpty());
        assertEquals(55.75, fixes.get(0).getDouble("latitude"), 0);
        assertEquals(37.62, fixes.get(0).getDouble("longitude"), 0);
        server.await("$GPS;37.620000;55.750000;10.000000;");
    }

    @Test
    public void theAppsOwnIntentsDoTheirWork() throws Exception {
        Order order = new Order(new JSONObject("{\"id\":55,\"status\":5}"));
        DatabaseHelper.getInstance(app).orders.updateOrder(order);
        DatabaseHelper.getInstance(app).channels.save(ChatChannel.globalChannel());
        // before the session: kept, and done once the session is there
        startService(new Intent("order.dismiss").putExtra("order.order_id", 55));
        server.await("$RJCT;55");
        waitFor(() -> DatabaseHelper.getInstance(app).orders.findOrderById(55) == null);

        Intent reply = new Intent("chat.reply").putExtra("chat.id", "0");
        Bundle text = new Bundle();
        text.putCharSequence("chat.input.reply", "On my way");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("chat.input.reply").build()}, reply, text);
        service.onStartCommand(reply, 0, 2);
        server.await("$SMS;0;On my way");
    }

    /** Writes down what the service tells the status panel. */
    private class Listener extends StatusCallback.StatusCallbackStub {
        @Override public void onOrderUpdated(Order order, int mode, long timeout) { heard.add("order " + order.getId()); }
        @Override public void onStatusCode(int code) { heard.add("status " + code); }
        @Override public void onReset() { }
        @Override public void onProgress(int progress) { }
        @Override public void onErrorCode(int code) { }
        @Override public void onLocationChanged(String text, double sum) { }
        @Override public void onNoticeReceived(String text, double sum, String expiration) { }
        @Override public void onAlert(int alertType, int time, boolean isFromServer, String text) { }
        @Override public void onToggle(boolean enabled, int start, int end) { }
        @Override public void onStarted() { }
        @Override public void onFinished() { heard.add("login"); }
        @Override public void onOrderCompleted(Order order, long timeout) { }
        @Override public void onStatusDetail(String text, double sum, int minutes) { heard.add("session " + text + " " + sum + " " + minutes); }
        @Override public void onMessage(String text, int id) { }
        @Override public void onPrepaidTime(int minutes) { heard.add("prepaid " + minutes); }
        @Override public void onSettingsUpdated() { heard.add("settings"); }
    }
}
