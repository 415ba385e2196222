package su.zenlebex.client305_MVGroupTechnologics.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.speech.tts.TextToSpeech;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.common.SoundPlayer;
import app.ui.StringUtils;
import data.ArticleData;

import rentanex.ticker.PeriodicTask;

import storage.DatabaseHelper;
import storage.OrderStorage;
import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.AppUnderTest;
import su.zenlebex.client305_MVGroupTechnologics.DispatchServerProcess;
import su.zenlebex.client305_MVGroupTechnologics.event.EventManager;
import su.zenlebex.client305_MVGroupTechnologics.model.Article;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMessage;
import su.zenlebex.client305_MVGroupTechnologics.model.FreeOrder;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.TaximeterData;
import su.zenlebex.client305_MVGroupTechnologics.model.User;

@RunWith(RobolectricTestRunner.class)
public class SkatServiceTest {
    /**
     * The Robolectric application; the service and the checks share its preferences and database.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every server started, each one closed in stop.
     */
    private final List<DispatchServerProcess> servers = new ArrayList<>();
    private DispatchServerProcess server;
    private ServiceController<SkatService> controller;
    private SkatService service;
    private SkatServiceBinder binder;
    private EventManager events;
    /**
     * Callbacks may arrive off the test thread, hence the synchronized list. Code that streams
     * over it copies it first, because iterating a synchronized list is not itself synchronized.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled by the create listener set in startServer, one shadow for each MediaPlayer the
     * service makes; played reads it.
     */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    /**
     * The timeout of the last order offered to a screen, set by the onOrderUpdated overload that
     * takes a mode.
     */
    private long deadline;
    private final Listener listener = new Listener();

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server, and the preferences point the service at its port with
        // matching credentials before the service starts.
        server = startServer("secret");
        App.getPreferences(app).edit().putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.port))
                .putString("login", "driver").putString("password", "secret").commit();
        // Whatever earlier tests stored is wiped, so lookups by id start empty.
        DatabaseHelper.getInstance(app).clearAll();
        // Every data source gets media info (duration 100, no preparation delay), so any sound the
        // service plays can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private DispatchServerProcess startServer(String password) throws Exception {
        // Started with port 0; callers read the actual port from the port field.
        DispatchServerProcess started = DispatchServerProcess.start(0, "driver", password);
        servers.add(started);
        return started;
    }

    @After
    public void stop() {
        // The controller is null when a test never started the service.
        if (controller != null)
            controller.destroy();
        for (DispatchServerProcess started : servers)
            started.close();
    }

    /** Starts the service as the app does, with a first intent, and binds to it as the status panel and an order screen. */
    private void startService(Intent intent) throws Exception {
        // The service is created and given start command 1 with no flags before it is bound.
        controller = Robolectric.buildService(SkatService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        // onBind is called directly and its binder wrapped, so the calls below go through the
        // service's binder interface.
        binder = SkatServiceBinder.Stub.asInterface(service.onBind(intent));
        binder.addStatusListener(listener);
        binder.addOrderListener(listener);
        // A fresh EventManager for each start, bound to the new binder; subscribe uses it, so
        // subscribe must come after this.
        events = new EventManager(app);
        events.setService(binder);
    }

    private void logIn() throws Exception {
        startService(new Intent());
        // The login counts as done once the server has seen the credentials and the service
        // reports connection state 2. A second call after controller.destroy starts a new service
        // instance.
        server.await("$LGN;driver;secret;");
        waitFor(() -> service.connectionState == 2);
    }

    /** The bundles of a state event, as an EventManager subscriber gets them. */
    private List<Bundle> subscribe(String event, int code) {
        List<Bundle> received = new ArrayList<>();
        // The event name and code select the kind of state; the list keeps every bundle in arrival
        // order, the newest last.
        events.subscribe(event, code, (resultCode, bundle) -> received.add(bundle));
        return received;
    }

    /** Runs the main looper, its clock going on by the step, until the condition holds. */
    private void waitFor(BooleanSupplier condition, Duration step) throws InterruptedException {
        // Each pass idles the main looper for the step, then checks again. With Duration.ZERO only
        // work already due runs and the clock stands still; a larger step lets timed work, such as
        // waits and retries, fire.
        AppUnderTest.waitFor(condition, () -> shadowOf(Looper.getMainLooper()).idleFor(step));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, Duration.ZERO);
    }

    @Test
    public void anOrderRunsThroughItsStatusesWithTheDriversAnswers() throws Exception {
        logIn();
        // An offer whose tariff has one free minute of waiting; the service acknowledges it with
        // RCV.
        server.send("ORDJSON;{\"id\":77,\"rate\":{\"id\":3,\"waitMinutes\":1}}");
        server.await("$RCV;77");
        // Accepting with 5 sends CFRM carrying that number; the screen then shows status 2.
        binder.acceptActiveOrder(5);
        server.await("$CFRM;77;5");
        waitFor(() -> heard.contains("screen 77 2"));
        // When the server asks for the status before it has confirmed, the service repeats its
        // acceptance.
        server.send("ORDSTATUS;77;1");
        server.await("$CFRM;77;5");
        server.send("CFRM;77;5");
        server.send("ORDST;77;10");
        waitFor(() -> heard.contains("screen 77 10"));
        server.send("ORDST;77;11");
        // the free minute of waiting over, the paid wait begins
        waitFor(() -> heard.contains("screen 77 7"), Duration.ofSeconds(10));
        server.await("$ORDST;77;7");
        assertEquals(2, service.taximeter.getMode());
        // Against a server still reporting 11, the service answers with its own 7; during the trip
        // it answers 4 in the same way.
        server.send("ORDSTATUS;77;11");
        server.await("$ORDST;77;7");

        // startTrip sends status 4 and puts the taximeter in mode 1.
        binder.startTrip(77);
        server.await("$ORDST;77;4");
        assertEquals(1, service.taximeter.getMode());
        server.send("ORDSTATUS;77;7");
        server.await("$ORDST;77;4");
        // A second order offered during the trip reaches onSideOrderOffered; accepting it with 7
        // is confirmed to the server and stored as accepted.
        server.send("ORDONRUNJSON;{\"id\":80}");
        waitFor(() -> heard.contains("beside 80"));
        binder.acceptOrder(80, 7);
        server.await("$CFRM;80;7");
        assertTrue(orders().findOrderById(80).isAccepted());

        server.send("ORDPAY;77");
        // the order taken beside the trip is next
        waitFor(() -> heard.contains("screen 77 100") && Integer.valueOf(80).equals(service.orderState.getActiveOrderId()));
        // The meter of the paid order stops.
        assertFalse(service.taximeter.isRunning());
        waitFor(() -> "Payment received".equals(ShadowToast.getTextOfLatestToast()));
        // Completing 80 closes it as well, leaving no current order.
        server.send("CMPLTOK;80");
        waitFor(() -> heard.contains("screen 80 100"));
        assertNull(binder.getCurrentOrder());
    }

    @Test
    public void theDispatchersChangesAndCancellationReachTheOrderKeptOverARestart() throws Exception {
        logIn();
        // The source street is set here, so the later replacement by ORDDETAILS can be seen.
        server.send("ORDJSON;{\"id\":77,\"source\":{\"street\":\"Lenina 5\"}}");
        server.await("$RCV;77");
        binder.startTrip(77);
        server.await("$ORDST;77;4");
        // the trip keeps its status against the server's
        server.send("ORDCH;77;{\"id\":77,\"status\":2,\"changes\":true,\"source\":{\"street\":\"Lenina 5\"},\"comment\":\"Two bags\"}");
        // The dispatcher's change plays the changed sound and replaces the stored comment.
        waitFor(() -> played("sound:order:changed"));
        assertEquals("Two bags", binder.getCurrentOrder().getValues().optString("comment"));
        assertEquals(Integer.valueOf(4), binder.getCurrentOrder().getStatus());
        // Among the fields, tariff 3 comes first, then the source street; the client and comment
        // follow, and the last field, 55.75, becomes the source latitude.
        server.send("ORDDETAILS;77;3;Mira 1;Gate 2;Sadovaya 2;;Ivan;Call me;37.61;55.75");
        waitFor(() -> "Mira 1".equals(orders().findOrderById(77).getSource().getStreet()));

        // The service is destroyed and a new one logged in. It asks the server for the stored
        // order's status and restores the order and its metering in mode 1.
        controller.destroy();
        logIn();
        server.await("$GETORDSTATUS;77");
        Order restored = binder.getCurrentOrder();
        assertEquals(1, service.taximeter.getMode());
        assertEquals("4 Mira 1 55.75 Ivan Call me", restored.getStatus() + " " + restored.getSource().getStreet() + " "
                + restored.getSource().getLatitude() + " " + restored.getClient().getName() + " " + restored.getValues().optString("comment"));

        // Code 1 of NotifyManager carries the list of the service's notifications.
        List<Bundle> notifications = subscribe("NotifyManager", 1);
        // Status 95 cancels the order: the cancel sound plays, the order leaves storage and a
        // notification reports it.
        server.send("ORDST;77;95");
        waitFor(() -> played("sound:order:canceled") && orders().findOrderById(77) == null);
        assertTrue(texts(notifications).get(0).startsWith("The order was cancelled"));
        assertNull(binder.getCurrentOrder());
    }

    @Test
    public void theTaximeterCountsTheRideByTheOrdersTariffAndTheServerGetsTheFare() throws Exception {
        App.getPreferences(app).edit().putString("gps_interval", "1").commit();
        logIn();
        // Code 5 of the state event carries TaximeterData under "data"; lastFigures reads the
        // newest bundle.
        List<Bundle> figures = subscribe("SkatServiceState", 5);
        // The listener also gets check results, registered directly on the service's callback
        // list.
        service.checkCallbacks.callbacks.register(listener);
        // The tariff list arrives before the order, and ORDDETAILS names tariff 3, which the
        // taximeter then uses.
        server.send("RTS;Town;{\"id\":3,\"name\":\"City\",\"basePrice\":50,\"distancePrice\":10,\"standPrice\":60,\"waitPrice\":60}");
        server.send("ORDJSON;{\"id\":77}");
        server.send("ORDDETAILS;77;3;Lenina 5;;Mira 1;");
        waitFor(() -> service.taximeter.getRateId() == 3);
        server.send("ORDST;77;11");
        // no free wait: the paid wait counts at once
        waitFor(() -> service.taximeter.getWaitTime() > 0, Duration.ofSeconds(1));
        binder.startTrip(77);
        // Two fixes 0.009 degrees of latitude apart, about a kilometre: the first moving at 10
        // m/s, the second standing still, so both distance and standing accrue.
        fix(55.75, 10);
        fix(55.759, 0);
        waitFor(() -> {
            TaximeterData data = lastFigures(figures);
            return data.running && !data.paused && data.distance > 1000 && data.standTime > 0;
        }, Duration.ofSeconds(1));
        TaximeterData data = lastFigures(figures);
        // boarding 50, 10 a km, 1 a second standing or waiting; in hundredths
        assertEquals(5000 + (int) data.distance + 100 * (data.standTime + data.waitTime), data.cost);
        assertEquals("City", data.tariffName);
        // the fare goes out in the track (until it has caught up with these figures)
        while (Double.parseDouble(server.await("$TRACK;77;").split(";")[7]) < data.fare) { }

        // A registered check reaches onCheckRegistered with its id, message and a JSON payload
        // that starts with the total. A failed one reaches onCheckFailed and shows a toast.
        server.send("ORDERCHECK;5;OK;Registered");
        waitFor(() -> new ArrayList<>(heard).stream().anyMatch(text -> text.startsWith("check 5 Registered {\"total\"")));
        server.send("ORDERCHECK;6;FAIL;No paper");
        waitFor(() -> new ArrayList<>(heard).stream().anyMatch(text -> text.startsWith("check failed 6 No paper {\"total\"")));
        waitFor(() -> "The check was not registered".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A ticker that counts its runs and ticks (at most 20 runs, so that a spinning loop ends). */
    private static PeriodicTask ticker(long intervalMillis, int[] runsAndTicks) {
        // The shared array is the only record: slot 0 counts runs, slot 1 counts ticks.
        return new PeriodicTask(intervalMillis) {
            @Override
            public void onTick() {
                runsAndTicks[1]++;
            }

            @Override
            public void run() {
                // Past 20 runs super.run is skipped, so nothing further comes from the task's own
                // run.
                if (++runsAndTicks[0] <= 20)
                    super.run();
            }
        };
    }

    @Test
    public void theTickerTicksOnceASecondInOneLoop() throws Exception {
        // half-second wake-ups, the seconds counted on the real clock: no spinning in between
        int[] half = new int[2];
        PeriodicTask halfSecond = ticker(500, half);
        halfSecond.start(false);
        // About 2.2 seconds pass on both the real clock, through the sleeps, and the looper clock.
        // A spinning loop would hit the 20-run cap; a steady one ticks at least twice.
        for (int i = 0; i < 220; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        halfSecond.stop();
        assertTrue(half[0] < 20);
        assertTrue(half[1] >= 2);

        // stopped and started again before its next run: still one loop
        int[] restarted = new int[2];
        PeriodicTask task = ticker(1000, restarted);
        task.start(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        task.stop();
        task.start(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        task.stop();
        // One looper second before the restart and two after make three runs; a leftover second
        // loop would add more.
        assertEquals(3, restarted[0]);
    }

    @Test
    public void freeOrdersRegionsAndQueuesReachTheirListenersAndAFixInARegionRegistersTheDriver() throws Exception {
        // Automatic registration is required, so a fix inside a region sends AUTOREG with the
        // fix's coordinates.
        App.getPreferences(app).edit().putString("autoreg_required", "1").commit();
        logIn();
        service.freeOrderCallbacks.callbacks.register(listener);
        service.regionCallbacks.callbacks.register(listener);
        service.carCallbacks.callbacks.register(listener);
        List<Bundle> busy = subscribe("SkatServiceState", 1);
        // One square region, id 2, spanning latitude 55.7 to 55.8 and longitude 37.5 to 37.7; the
        // fix at 55.75, 37.62 lies inside it.
        server.send("POLYGONS;[{\"id\":2,\"points\":[[55.7,37.5],[55.8,37.5],[55.8,37.7],[55.7,37.7]]}]");
        waitFor(() -> SkatService.getRegionPolygons(service).size() == 1);
        fix(55.75, 0);
        server.await("$AUTOREG;55.750000;37.620000");

        // A free order at 55.759, 37.62 lies 0.009 degrees north of the fix, which Listener prints
        // as 1.0 km.
        server.send("NFORDS;7|3|300|Lenina 1|Mira 2|fast|Ivan|55.759|37.62");
        // The region list adds nothing to heard, so the expected sequence starts at the free
        // order.
        server.send("RGNSLST;Center;Airport");
        server.send("RGN;2;5;1");
        server.send("Q;2;6");
        server.send("F;2;3");
        server.send("POS;2;4");
        server.send("UNREG");
        server.send("CARS;2;A123;B456");
        // The busy state, under code 1, is sent last and waited for before the sequence is
        // checked; both flags are set in its bundle.
        server.send("BUSYSTATE;1;[1,2]");
        waitFor(() -> !busy.isEmpty());
        assertEquals(List.of("free 7 at 1.0 km", "counts 2 5 1", "drivers 2 6", "free orders 2 3", "position 2 4",
                "unregistered", "cars 2 [A123, B456]"), heard.subList(heard.indexOf("free 7 at 1.0 km"), heard.size()));
        assertTrue(played("foSound"));
        assertTrue(busy.get(0).getBoolean("isBusy") && busy.get(0).getBoolean("isSystemBusy"));
    }

    @Test
    public void preOrdersAreOfferedConfirmedWithTheirReminderAssignedChangedAndGivenUp() throws Exception {
        logIn();
        // Code 6 carries the pre-order count.
        List<Bundle> counts = subscribe("SkatServiceState", 6);
        // A pre-order offer, stored with status 50, its client and tariff 3.
        server.send("RO;81;2030-01-01 10:00:00;0;3;Lenina 5;Mira 1;Ivan;Two bags");
        waitFor(() -> orders().findOrderById(81) != null);
        Order offered = orders().findOrderById(81);
        assertEquals("50 Ivan 3", offered.getStatus() + " " + offered.getClient().getName() + " " + offered.getRate().getId());
        // acceptWithLastMinutes sends CFRM with 1 and marks the order accepted.
        binder.acceptWithLastMinutes(81);
        server.await("$CFRM;81;1");
        assertTrue(orders().findOrderById(81).isAccepted());
        // The server's request to confirm shows the order in mode 4 with the confirm sound; the
        // driver's confirmation goes back as CFRMRESORD.
        server.send("CFRMRESORD;81");
        waitFor(() -> heard.contains("order 81 mode 4"));
        assertTrue(played("sound:preorder:confirm"));
        binder.confirmPreOrder(81);
        server.await("$CFRMRESORD;81");

        // A pre-order assigned with tariff 4 becomes the active order, even though its tariff
        // arrives afterwards.
        server.send("RESORD;82;2030-01-01 11:00:00;0;4;Sadovaya 2;Petr;;37.6;55.7");
        // the tariff the pre-order names, loaded after it: the trip is metered by it
        server.send("RTS;Town;{\"id\":3,\"name\":\"City\"};{\"id\":4,\"name\":\"Night\"}");
        server.send("ORDDETAILS;82;4;Sadovaya 2;;Mira 1;");
        waitFor(() -> service.hasActiveOrder());
        waitFor(() -> service.taximeter.getRateId() == 4);
        // The update replaces the source street and the comment, and the stored status becomes 53;
        // RESORDS sets the count to 2.
        server.send("UPDRESORD;82;;;;Sadovaya 4;Petr;Call me");
        server.send("RESORDS;2");
        waitFor(() -> !counts.isEmpty() && counts.get(counts.size() - 1).getInt("preOrdersCount") == 2);
        assertEquals("53 Sadovaya 4 Call me", orders().findOrderById(82).getStatus() + " "
                + orders().findOrderById(82).getSource().getStreet() + " " + orders().findOrderById(82).getValues().optString("comment"));
        assertTrue(played("newRoSound") && played("roSound"));

        // Giving up removes the order at once and sends UNBINDORD with the quoted id, inside a
        // request whose second field is its own number. Other requests that start the same way are
        // skipped. The server's answer echoes that number with OK, which brings the toast.
        binder.dropOrder(81);
        String request;
        do request = server.await("$;"); while (!request.endsWith(";UNBINDORD;\"81\""));
        assertNull(orders().findOrderById(81));
        server.send(";" + request.split(";")[1] + ";UNBINDORD;OK");
        waitFor(() -> "The order is given up".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void selfCreatedOrdersAreSentAfterEachSessionStartUntilTheServerRegistersThem() throws Exception {
        // A saved meter file naming tariff 3 is in place before the service starts; its tariff
        // goes out with the self-created active order.
        try (OutputStream ride = app.openFileOutput("taximeter", Context.MODE_PRIVATE)) {
            ride.write("{\"rate\":{\"id\":3}}".getBytes(StandardCharsets.UTF_8));
        }
        // Two self-created orders: -1 is active, and -2 is finished with its metered figures.
        orders().save(new Order(new JSONObject("{\"id\":-1,\"selfCreated\":true,\"active\":true}")).data);
        Order done = new Order(new JSONObject("{\"id\":-2,\"selfCreated\":true,\"status\":100}"));
        done.data.dateR = new Date(1000000);
        done.data.distance = 1200;
        done.data.standing = 60;
        done.data.taximeterData = new TaximeterData(-2, false, false, false, 0, 25050, 1200, 300, 0, 60, 3, "", "", "");
        orders().save(done.data);
        // a driver whose language writes a decimal comma: the upload still has a dot
        App.getPreferences(app).edit().putString("locale", "ru_RU").commit();
        logIn();
        // The active order goes out as DORD and the finished one in a DORDS line. That line holds
        // 1000 for the 1000000 ms registration date, the 250.50 fare, distance 1200 and standing
        // 60.
        server.await("$DORD;{\"attributes\":{\"tariff\":{\"id\":3}}}");
        server.await("$DORDS;1000|250.50|1200|60");
        // The server's id 501 renumbers -1 through onOrderIdChanged and marks the order
        // registered.
        server.send("DORD;501");
        waitFor(() -> heard.contains("id -1 501"));
        assertTrue(binder.getCurrentOrder().isRegistered());

        // Once the server announces the JSON form and reports a session error, the finished orders
        // go out again as DORDSJSON; only DORDSOK removes them from storage.
        server.send("SERVERINFO;{\"version\":\"2.0.0\",\"features\":[\"cmd.dordsjson\"]}");
        server.send("ERR;sessionerror");
        assertEquals("$DORDSJSON;[{\"attributes\":{\"fare\":250.5,\"distance\":1200,\"tariff\":{\"id\":3},"
                + "\"time\":{\"standing\":60,\"registered\":\"" + StringUtils.formatDate(new Date(1000000)) + "\"}}}]",
                server.await("$DORDSJSON"));
        server.send("DORDSOK");
        waitFor(() -> orders().findOrderById(-2) == null);
        controller.destroy();
        logIn();
        // After a restart the active order comes back under 501.
        assertEquals(Integer.valueOf(501), binder.getCurrentOrder().getId());
    }

    @Test
    public void withoutAnOrderOrAFixTheTaximeterAndTheTrackSendNothing() throws Exception {
        logIn();
        // Sending taximeter figures with no order, and tracking the accepted order with no fix,
        // must not fail; the test passes if neither call throws.
        service.sendTaximeterData(true, false, 0, BigDecimal.ONE, 0, 0, "City", 0, 0, 3, false, "", "", "");
        server.send("ORDJSON;{\"id\":77}");
        server.await("$RCV;77");
        binder.acceptActiveOrder(5);
        waitFor(() -> heard.contains("screen 77 2"));
        service.trackCurrentOrder();
    }

    @Test
    public void aListenerWaitingInVainForTheBroadcastLeavesTheOpenOneAlone() throws Exception {
        // getBroadcastItems on the test thread returns the registered listener. Another thread
        // gets an empty list while that broadcast is open, and its finishBroadcast must leave the
        // test thread's items readable.
        BroadcastManager manager = new BroadcastManager();
        manager.callbacks.register(listener);
        assertEquals(List.of(listener), manager.getBroadcastItems());
        Thread other = new Thread(() -> {
            assertTrue(manager.getBroadcastItems().isEmpty());
            manager.finishBroadcast();
        });
        other.start();
        other.join();
        assertSame(listener, manager.callbacks.getBroadcastItem(0));
        manager.finishBroadcast();
    }

    @Test
    public void aChatListenerAnswersThroughItsBinder() throws Exception {
        List<String> statuses = new ArrayList<>();
        ChatCallback.ChatCallbackStub chat = new ChatCallback.ChatCallbackStub() {
            @Override public void onChannel(ChatChannel channel) { }
            @Override public void onMessage(ChatMessage message) { }
            @Override public void onStatus(String id, String status) { statuses.add(id + " " + status); }
        };
        // A local stub is its own interface; asInterface returns it with no proxy.
        assertSame(chat, ChatCallback.ChatCallbackStub.asInterface(chat));
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("su.zenlebex.client305_MVGroupTechnologics.service.ISkatChatCallback");
        data.writeString("m1");
        data.writeString("delivered");
        // A raw transaction with code 3, the interface token and two strings is dispatched to
        // onStatus with the id and status.
        assertTrue(chat.transact(3, data, Parcel.obtain(), 0));
        assertEquals(List.of("m1 delivered"), statuses);
    }

    private OrderStorage orders() {
        return DatabaseHelper.getInstance(app).orders;
    }

    /** A GPS fix at the latitude (longitude 37.62) with the speed in m/s. */
    private void fix(double latitude, float speed) {
        AppUnderTest.simulateFix(latitude, speed);
        // The looper then moves on a second, so the service handles the fix and any timer falling
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static TaximeterData lastFigures(List<Bundle> figures) {
        Bundle last = figures.get(figures.size() - 1);
        // Without the class loader set, TaximeterData could not be read back out of the bundle.
        last.setClassLoader(TaximeterData.class.getClassLoader());
        return last.getParcelable("data");
    }

    /** Whether a player was made for the sound. */
    private boolean played(String sound) {
        // The sound name is resolved to the URI a player would be given, then matched against each
        // recorded data source while the list lock is held.
        DataSource source = DataSource.toDataSource(SoundPlayer.resolveSoundUri(app, sound));
        synchronized (players) {
            return players.stream().anyMatch(player -> source.equals(player.getDataSource()));
        }
    }

    /** The texts of the service's messages to the driver, the newest last. */
    private static List<String> texts(List<Bundle> notifications) {
        List<String> texts = new ArrayList<>();
        // Only the newest bundle is read; before any bundle arrives the result is empty.
        if (!notifications.isEmpty()) {
            for (Object item : notifications.get(notifications.size() - 1).getParcelableArrayList("notifications"))
                texts.add(((Notification) item).extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    @Test
    public void startsInTheForegroundLogsInAndSendsItsRequests() throws Exception {
        logIn();
        // Code 8 reports the session id, here 1, which is also stored as sid.
        List<Bundle> session = subscribe("SkatServiceState", 8);
        // The service runs in the foreground from the start, with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Each of these start-up requests must reach the server after the login.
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
        // With a wrong password the login fails: the driver gets a notification, and code 12 still
        // fires.
        App.getPreferences(app).edit().putString("password", "wrong").commit();
        startService(new Intent());
        List<Bundle> ready = subscribe("SkatServiceState", 12);
        List<Bundle> notifications = subscribe("NotifyManager", 1);
        waitFor(() -> texts(notifications).contains("Wrong login or password"));
        assertFalse(ready.isEmpty());

        // Logging in through the binder sends the new credentials.
        binder.login("driver", "secret");
        assertTrue(server.await("$LGN;driver;secret;").contains(";1.0;"));
        waitFor(() -> service.connectionState == 2);
        // A ban carries a reason and a JSON detail; both appear in one notification, and the
        // banned flag is set.
        server.send("ERR;youban;Blocked;{\"balance\":\"debt\"}");
        waitFor(() -> texts(notifications).contains("Blocked\nBlocked for the balance: debt"));
        assertTrue(service.banned);
        // A missing-GPS error shows a toast.
        server.send("ERR;nogps");
        waitFor(() -> "The server needs your location: turn GPS on".equals(ShadowToast.getTextOfLatestToast()));

        // The hide intent with the login-failure notification's id takes it out of the list.
        service.onStartCommand(new Intent("notify.hide").putExtra("notify.id", 1002100), 0, 2);
        waitFor(() -> !texts(notifications).contains("Wrong login or password"));
    }

    @Test
    public void thePhotoReportsStatusesAreNotified() throws Exception {
        logIn();
        List<Bundle> notifications = subscribe("NotifyManager", 1);
        server.send("PHOTOREPORT;inprocess");
        waitFor(() -> texts(notifications).contains("The photo report is being sent"));
        server.send("PHOTOREPORT;waitcheck");
        waitFor(() -> texts(notifications).contains("The photo report waits to be checked"));
        server.send("PHOTOREPORT;accept");
        waitFor(() -> texts(notifications).contains("The photo report is accepted"));
    }

    @Test
    public void aLostConnectionIsMadeAgainAndTheBackupServerTried() throws Exception {
        DispatchServerProcess backup = startServer("secret");
        // The backup server is configured before login; once the main one closes, the login goes
        // to the backup.
        App.getPreferences(app).edit().putString("reservServer", "127.0.0.1")
                .putString("reservPort", String.valueOf(backup.port)).commit();
        logIn();
        server.close();
        // State 0 after the drop, then 3 with the clock stepped a second at a time.
        waitFor(() -> service.connectionState == 0);
        waitFor(() -> service.connectionState == 3, Duration.ofSeconds(1));
        backup.await("$LGN;driver;secret;");
    }

    @Test
    public void theSessionsStateReachesItsListeners() throws Exception {
        logIn();
        // Code 9 carries the user, code 3 the profile.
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
        // isBanned answers true for the feature the server announced.
        assertTrue(service.isBanned("cmd.dordsjson"));
        // Settings pairs are stored as preferences, with 1 read as true.
        assertEquals("60", service.preferences.getString("gps_interval", null));
        assertTrue(service.preferences.getBoolean("cfrmTime", false));
        assertTrue(heard.contains("settings") && heard.contains("prepaid 30"));
        // The user bundle merges the JSON, code, balance and bonus lines: code 123, balance 150.5,
        // bonus 20.
        Bundle last = users.get(users.size() - 1);
        last.setClassLoader(User.class.getClassLoader());
        JSONObject user = ((User) last.getParcelable("user")).toJson();
        assertEquals("Ivan 123 150.5 20", user.getString("name") + " " + user.getString("code") + " "
                + user.getDouble("balance") + " " + user.getInt("bonus"));
        // Active profile 1 is named City, and changing profiles is enabled.
        assertEquals("City", profiles.get(profiles.size() - 1).getString("profileName"));
        assertTrue(profiles.get(profiles.size() - 1).getBoolean("profileChangeEnabled"));
        server.await("$RGNS");

        // sendPacket passes a raw line through; setProfile wraps its request with a number in the
        // second field.
        binder.sendPacket("$SESSION_INIT");
        server.await("$SESSION_INIT");
        binder.setProfile(2);
        assertTrue(server.await("$;").endsWith(";SETPROFILE;2"));
    }

    @Test
    public void aFixIsBroadcastAndSentOnTheTimer() throws Exception {
        App.getPreferences(app).edit().putString("gps_interval", "1").commit();
        logIn();
        List<Bundle> fixes = subscribe("SkatServiceState", 7);
        // The fix is broadcast under code 7 with its latitude and the helper's longitude 37.62.
        // GPS sends longitude, latitude and speed, each with six decimals.
        AppUnderTest.simulateFix(55.75, 10);
        waitFor(() -> !fixes.isEmpty());
        assertEquals(55.75, fixes.get(0).getDouble("latitude"), 0);
        assertEquals(37.62, fixes.get(0).getDouble("longitude"), 0);
        server.await("$GPS;37.620000;55.750000;10.000000;");
    }

    @Test
    public void theAppsOwnIntentsDoTheirWork() throws Exception {
        // An order with status 5, stored before the service starts.
        Order order = new Order(new JSONObject("{\"id\":55,\"status\":5}"));
        DatabaseHelper.getInstance(app).orders.updateOrder(order);
        // before the session: kept, and done once the session is there
        startService(new Intent("order.dismiss").putExtra("order.order_id", 55));
        server.await("$RJCT;55");
        waitFor(() -> DatabaseHelper.getInstance(app).orders.findOrderById(55) == null);

        // the operator's SMS announced before any chat screen opened: its notification's reply
        server.send("SMS;0;(Anna) Call the office");
        // The operator's SMS is acknowledged with SMSOK.
        server.await("$SMSOK");
        // A reply from the notification: the text sits under chat.input.reply in the RemoteInput
        // results, and chat.id 0 picks the channel, so it goes back as SMS;0.
        Intent reply = new Intent("chat.reply").putExtra("chat.id", "0");
        Bundle text = new Bundle();
        text.putCharSequence("chat.input.reply", "On my way");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("chat.input.reply").build()}, reply, text);
        service.onStartCommand(reply, 0, 2);
        server.await("$SMS;0;On my way");
    }

    @Test
    public void newsAreStoredTheUnlistedDroppedAndTheNewAnnounced() throws Exception {
        logIn();
        // Code 2 carries the ad count.
        List<Bundle> counts = subscribe("SkatServiceState", 2);
        List<String> news = Collections.synchronizedList(new ArrayList<>());
        // A listener registered directly on the service's article list records list sizes and
        // article texts.
        service.articleListeners.callbacks.register(new ArticlesCallback.ArticlesCallbackStub() {
            @Override public void onArticles(List articles) { news.add("list of " + articles.size()); }
            @Override public void onArticle(Article article) { news.add(article.getText()); }
        });
        server.send("ADS;2");
        // The second list drops article 1 and adds 3; the title containing a semicolon survives,
        // since it sits inside the JSON.
        server.send("ADSLIST;[{\"id\":1,\"title\":\"Fuel\",\"create_date\":1500,\"priority\":0},{\"id\":2,\"title\":\"Airport; queue\",\"create_date\":1600,\"priority\":0}]");
        server.send("ADSLIST;[{\"id\":2,\"title\":\"Airport; queue\",\"create_date\":1600,\"priority\":0},{\"id\":3,\"title\":\"Holidays\",\"create_date\":1700,\"priority\":0}]");
        server.send("ADSITEM;{\"id\":3,\"title\":\"Holidays\",\"create_date\":1700,\"priority\":0,\"content\":\"Closed on Monday\"}");
        waitFor(() -> news.contains("Closed on Monday"));
        // Each list reaches onArticles, and the item reaches onArticle.
        assertEquals(List.of("list of 2", "list of 2", "Closed on Monday"), news);
        assertEquals(2, counts.get(0).getInt("adsCount"));
        List<String> stored = new ArrayList<>();
        for (ArticleData article : DatabaseHelper.getInstance(app).articles.getAll())
            stored.add(article.id + " " + article.title + " " + article.text);
        Collections.sort(stored);
        // Article 2 is stored without text, article 3 with its item's text, and article 1 is gone.
        assertEquals(List.of("2 Airport; queue null", "3 Holidays Closed on Monday"), stored);
        List<String> announced = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if ("ADS".equals(notification.getChannelId()))
                announced.add(notification.extras.getString(Notification.EXTRA_TEXT));
        Collections.sort(announced);
        // All three titles were announced in the ADS channel, the dropped one included.
        assertEquals(List.of("Airport; queue", "Fuel", "Holidays"), announced);
    }

    @Test
    public void anOfferIsStoredAnnouncedAndABusyDriverRefusesTheNext() throws Exception {
        logIn();
        // no screen takes it: it is declined at its deadline
        binder.removeStatusListener(listener);
        server.send("ORDJSON;{\"id\":76}");
        server.await("$RCV;76");
        // The offer's timeout is an alarm about 15 seconds ahead; firing its saved intent by hand
        // declines the order.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 15000, alarm.getTriggerAtMs(), 2000);
        service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
        server.await("$RJCT;76");
        assertNull(binder.getCurrentOrder());

        // With a screen listening again, the next offer reaches onOrderUpdated in mode 1 with a
        // deadline about 15 seconds ahead and is stored with status 5.
        binder.addStatusListener(listener);
        List<Bundle> notifications = subscribe("NotifyManager", 1);
        server.send("ORDJSON;{\"id\":77,\"source\":{\"street\":\"Lenina 5\"}}");
        server.await("$RCV;77");
        waitFor(() -> heard.contains("order 77 mode 1"));
        assertEquals(System.currentTimeMillis() + 15000, deadline, 2000);
        assertEquals(Integer.valueOf(5), orders().findOrderById(77).getStatus());
        // The source street shows as a toast and the order sound plays. Once the speech engine
        // reports success and the default language is available, the street is spoken.
        waitFor(() -> "Lenina 5".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> played("orderSound"));
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitFor(() -> speech.getSpokenTextList().contains("Lenina 5"), Duration.ofMillis(100));

        // Another offer while 77 is current is refused as BUSY, with a notification naming both
        // orders.
        server.send("ORDJSON;{\"id\":78}");
        server.await("$RJCT;78;BUSY");
        waitFor(() -> texts(notifications).contains("Order 78 refused: you are on order 77"));
    }

    /** Writes down what the service tells the status panel and the order screens. */
    private class Listener extends StatusCallback.StatusCallbackStub
            implements SkatOrderCallback, OrderCheckCallback, FreeOrdersCallback, RegionsCallback, RegionCarsCallback {
        /**
         * Locale.US keeps a decimal point; the distance is divided by 1000 to print kilometres.
         */
        @Override public void onFreeOrders(List<FreeOrder> orders) { heard.add(String.format(Locale.US, "free %d at %.1f km", orders.get(0).getOrderId(), orders.get(0).getDistance() / 1000)); }
        @Override public void onOrdersLoaded(List<Order> orders) { }
        @Override public void onOrdersChanged(List<Order> orders) { }
        @Override public void onRegionCounts(int region, Integer drivers, Integer free) { heard.add("counts " + region + " " + drivers + " " + free); }
        @Override public void onPosition(Integer region, Integer position) { heard.add("position " + region + " " + position); }
        @Override public void onUnregistered() { heard.add("unregistered"); }
        @Override public void onNewOrder(int region) { }
        @Override public void onDriverCount(int region, int drivers) { heard.add("drivers " + region + " " + drivers); }
        @Override public void onFreeOrderCount(int region, int free) { heard.add("free orders " + region + " " + free); }
        @Override public void onRegionsReceived(Map<Integer, RegionInfo> regions) { }
        @Override public void onCars(int region, List<String> cars) { heard.add("cars " + region + " " + cars); }
        @Override public void onCheckRegistered(int id, String message, String data) { heard.add("check " + id + " " + message + " " + data); }
        @Override public void onCheckFailed(int id, String error, String data) { heard.add("check failed " + id + " " + error + " " + data); }
        @Override public void onOrderUpdated(Order order) { heard.add("screen " + order.getId() + " " + order.getStatus()); }
        @Override public void onOrderRenumbered(int oldId, int newId) { }
        @Override public void onOrderIdChanged(Integer oldId, int newId) { heard.add("id " + oldId + " " + newId); }
        /**
         * Keeps the timeout for the deadline check of the offer test.
         */
        @Override public void onOrderUpdated(Order order, int mode, long timeout) { heard.add("order " + order.getId() + " mode " + mode); deadline = timeout; }
        @Override public void onStatusCode(int code) { heard.add("status " + code); }
        @Override public void onReset() { }
        @Override public void onProgress(int progress) { }
        @Override public void onPreOrderCount(int count) { }
        @Override public void onSessionOffered(String text, double sum) { }
        @Override public void onBilledSessionOffered(String text, double sum, String expiration) { }
        @Override public void onOrderCounts(int orders, int preOrders, boolean hasOrders, String nextAddress) { }
        @Override public void onGpsState(boolean enabled, int used, int inView) { }
        @Override public void onStarted() { }
        @Override public void onLoginRequested() { heard.add("login"); }
        @Override public void onSideOrderOffered(Order order, long timeout) { heard.add("beside " + (order == null ? null : order.getId())); }
        @Override public void onPrepaidSessionOffered(String text, double sum, int minutes) { heard.add("session " + text + " " + sum + " " + minutes); }
        @Override public void onProfileProposed(String name, int profileId) { }
        @Override public void onPrepaidTime(int minutes) { heard.add("prepaid " + minutes); }
        @Override public void onSettingsUpdated() { heard.add("settings"); }
    }
}
