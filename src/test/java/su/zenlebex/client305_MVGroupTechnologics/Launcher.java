/*
 * Drives the app by hand inside one Robolectric test method: run() loads the settings into the
 * preferences, starts a reader thread for standard input and a ServiceHost, builds MainActivity,
 * then loops until the activity finishes. Each pass idles the main looper, lets the host hand
 * intents to the service, prints the notifications that changed, then answers a new permission
 * request or a started activity, reprints the screen when the dialog or fragment in front changes,
 * and performs at most one queued command. Only the loop thread touches activity, shade and
 * screens; the reader thread reaches it only through the command queue.
 */
package su.zenlebex.client305_MVGroupTechnologics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;

import su.zenlebex.client305_MVGroupTechnologics.foreground.MainActivity;

/**
 * Runs the app under Robolectric for a person at the terminal, as a phone would (README, "Run the
 * app"); not a test, so the normal test run leaves it out. The settings in launcher.properties (or
 * the file -Dsettings names) go into the app's preferences first. On each change of screen it
 * prints the texts shown, with their view ids, and writes the screen to target/screens; each
 * notification the app posts or changes is printed once (channel, title, text). Commands on
 * standard input: "tap ID", "type ID TEXT", "back", "show" (the screen again), "swipe" (opens the
 * status panel's drawer), "gps LAT LON [SPEED]" (a GPS fix, m/s), "reply TEXT" (into the newest
 * notification that takes a reply); the run ends when the app closes. Asked for permissions, the
 * phone grants them; a system screen the app opens is left at once, with the overlay allowed and,
 * on the camera's, a plain picture taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealResultReceiver.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Count of screens written so far; show() increments it before use, so the first file is
     * 01-... and the files sort in the order the screens appeared, for example
     * 03-WelcomeFragment.png.
     */
    private int screens;
    /** The notifications shown, by key, as printed. */
    private Map<String, String> shade = new HashMap<>();

    @Test
    public void run() throws Exception {
        // The default path is relative to the working directory, and a missing file leaves the
        // preferences as they are; this runs before the activity is built so its first screen
        // already reads these values.
        loadSettings(new File(System.getProperty("settings", "launcher.properties")));
        // Started before the activity so that lines typed while the app starts up are queued and
        // not lost.
        BlockingQueue<String> commands = readCommands();
        // The host registers the service's binder in its constructor, so it is in place before the
        // activity is set up and binds.
        ServiceHost host = new ServiceHost(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The screen last printed, compared by identity; starting at null means the loop never
        // prints a null screen, which only the show command does.
        Object shown = null;
        // getLastRequestedPermission keeps returning the same request object, so it is remembered
        // here to answer each request only once.
        ShadowActivity.PermissionsRequest answered = null;
        while (!activity.isFinishing()) {
            // A RuntimeException from the app or a command is printed and the loop goes on;
            // checked exceptions end run().
            try {
                // Advances the looper's clock by 50 ms and runs the tasks that fall due in that
                // time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // Called after the looper ran, so the service receives the start intents that this
                // pass's tasks queued.
                host.run();
                View drawer = activity.findViewById(R.id.statusPanelDrawer);
                if (drawer != null) {
                    // A phone draws each frame, which moves an opening or closing drawer on; here nothing draws.
                    drawer.computeScroll();
                }
                // Built fresh each pass and then swapped in, so keys of cancelled notifications
                // drop out and the same text posted again later is printed again.
                Map<String, String> posts = new HashMap<>();
                for (StatusBarNotification posted : notifications().getActiveNotifications()) {
                    Bundle extras = posted.getNotification().extras;
                    // For channel c, title T and no text this gives "Notification (c): T"; a
                    // missing title prints as null.
                    String line = "Notification (" + posted.getNotification().getChannelId() + "): "
                            + extras.getCharSequence(Notification.EXTRA_TITLE)
                            + (extras.getCharSequence(Notification.EXTRA_TEXT) != null ? ": " + extras.getCharSequence(Notification.EXTRA_TEXT) : "");
                    // Printed only when the line differs from the one last printed for this key,
                    // so an unchanged notification is not repeated.
                    if (!line.equals(shade.get(posted.getKey()))) {
                        System.out.println(line);
                    }
                    posts.put(posted.getKey(), line);
                }
                shade = posts;
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // Compared by identity, since an answered request stays the last one.
                if (request != null && request != answered) {
                    answered = request;
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                    System.out.println("Permissions granted: " + Arrays.toString(request.requestedPermissions));
                    // A new int array is all zeros, which is PERMISSION_GRANTED, so every
                    // permission is reported as granted.
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                            new int[request.requestedPermissions.length]);
                    // Skips the rest of the pass so the looper runs the app's reaction before
                    // anything else is checked.
                    continue;
                }
                Intent started = shadowOf(activity).getNextStartedActivity();
                // The permission dialog's intent is left out, because the request itself was
                // answered above.
                if (started != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                    // A system screen covers the app; the driver allows the overlay there and comes back.
                    System.out.println("System screen: " + started.getAction());
                    // Pausing and resuming mimics a screen covering the app; on resume the app can
                    // see the overlay setting or the picture set in between.
                    controller.pause();
                    if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())) {
                        ShadowSettings.setCanDrawOverlays(true);
                    }
                    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction())) {
                        takePicture(started);
                    }
                    controller.resume();
                    continue;
                }
                // The latest dialog may already be dismissed, so only one that is still showing
                // counts as the screen in front.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && !dialog.isShowing()) {
                    dialog = null;
                }
                Object screen = dialog != null ? dialog : activity.getCurrentFragment();
                if (screen != shown) {
                    shown = screen;
                    // A further 100 ms lets the new screen finish laying out before its texts are
                    // read and it is drawn.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    show(screen);
                }
                // Waits at most 50 ms of real time; one command is performed per pass, and any
                // others wait for the following passes.
                String command = commands.poll(50, TimeUnit.MILLISECONDS);
                if (command != null) {
                    // A showing dialog has its own window, so its decor view is the root for
                    // finding and touching views.
                    perform(command, dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), dialog);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Destroys the service, unless the app's stopService already did.
        host.close();
        System.out.println("The app is closed.");
    }

    /** The phone's camera: a plain picture (one colour, a camera's size) into the file the app hands it, answered OK. */
    private void takePicture(Intent capture) throws Exception {
        // A plain bitmap of 2048 by 1536 pixels filled with one colour; the same size is printed
        // below.
        Bitmap picture = Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(0x42, 0x85, 0xF4));
        // The picture goes to the Uri the app put in EXTRA_OUTPUT, through the content resolver.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result carries no data intent: the picture exists only in the app's file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        System.out.println("Photo taken: 2048x1536");
    }

    private void loadSettings(File file) throws Exception {
        // No file means no settings are written.
        if (!file.exists()) {
            return;
        }
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(file)) {
            settings.load(reader);
        }
        android.content.SharedPreferences.Editor editor = App.getDefaultPreferences().edit();
        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key);
            // Only the exact lowercase words become booleans; anything else, such as "True" or a
            // port like 5000, is stored as a string.
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                editor.putString(key, value);
            }
        }
        // commit() writes synchronously, so the values are in place before the activity is built.
        editor.commit();
    }

    private static BlockingQueue<String> readCommands() {
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread thread = new Thread(() -> {
            // The input is read only when it has a line: on some machines a read that waits holds up
            // the output too.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                while (true) {
                    if (in.ready()) {
                        // Lines are trimmed, so surrounding spaces do not break the equals checks
                        // in perform().
                        commands.add(in.readLine().trim());
                    } else {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so the endless reader never keeps the JVM alive once run() returns; any
        // exception ends it silently.
        thread.setDaemon(true);
        thread.start();
        return commands;
    }

    private void show(Object screen) throws Exception {
        // With no dialog the activity's decor view is drawn, which holds the current fragment.
        View root = screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView() : activity.getWindow().getDecorView();
        String name = screen == null ? "none" : screen.getClass().getSimpleName();
        System.out.println("== " + name);
        printTexts(root);
        File file = new File("target/screens", String.format("%02d-%s.png", ++screens, name));
        file.getParentFile().mkdirs();
        // Each side is at least 1, because createBitmap rejects a zero width or height, which a
        // view not yet laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (" + file + ")");
    }

    private void printTexts(View view) {
        // isShown() is false when this view or any ancestor is not visible, so a whole hidden
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A view without an id prints with an empty name, as "   : text".
            String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
            boolean empty = text.getText().length() == 0;
            // An empty field prints its hint in parentheses, as "   welcomePort: (hint)"; an empty
            // field with no hint is not printed.
            if (!empty || text.getHint() != null) {
                System.out.println("   " + id + ": " + (empty ? "(" + text.getHint() + ")" : text.getText()));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void perform(String command, View root, Dialog dialog) throws Exception {
        // The limit of 3 keeps the spaces in the typed text: "type welcomeLogin two words" gives
        // type, welcomeLogin and "two words".
        String[] words = command.split(" ", 3);
        // Looked up for any command with a second word; null when the id is unknown or not under
        // root.
        View view = words.length > 1 ? find(root, words[1]) : null;
        if (words[0].equals("back")) {
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
            }
        } else if (words[0].equals("tap") && view != null) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // The centre of the view in window coordinates: a view 200 wide at x 20 is tapped at x
            // 120.
            float x = at[0] + view.getWidth() / 2f;
            float y = at[1] + view.getHeight() / 2f;
            long time = SystemClock.uptimeMillis();
            // A down and an up at the same point 50 ms apart make a click, dispatched from the
            // root as a real touch would be.
            root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else if (words[0].equals("type") && view instanceof EditText) {
            // Focus first, as a user would, then the text is set; "type ID" with no text clears
            // the field.
            view.requestFocus();
            ((EditText) view).setText(words.length > 2 ? words[2] : "");
        } else if (command.equals("show")) {
            show(dialog != null ? dialog : activity.getCurrentFragment());
        } else if (command.equals("swipe") && activity.findViewById(R.id.statusPanelDrawer) != null) {
            ((DrawerLayout) activity.findViewById(R.id.statusPanelDrawer)).openDrawer(GravityCompat.START, false);
        } else if (words[0].equals("gps") && command.matches("gps( -?[0-9.]+){2,3}")) {
            String[] fix = command.split(" ");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(fix[1]));
            location.setLongitude(Double.parseDouble(fix[2]));
            location.setSpeed(fix.length > 3 ? Float.parseFloat(fix[3]) : 0);
            // Both the wall clock time and the time since boot are set, so the fix carries current
            // time stamps.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        } else if (words[0].equals("reply") && words.length > 1 && reply(command.substring(6))) {
            System.out.println("Replied: " + command.substring(6));
        } else {
            // Reached for unknown commands, for tap or type whose id names no suitable view, for
            // swipe without the drawer, for malformed gps and for reply when no notification takes
            // one.
            System.out.println("Commands: tap ID, type ID TEXT, back, show, swipe, gps LAT LON [SPEED], reply TEXT (not here: " + command + ")");
        }
    }

    /** Answers the newest notification still shown that takes a reply, as typing into it does. */
    private boolean reply(String text) throws Exception {
        // Ends as the last action with remote inputs among those with the latest post time: with
        // >= a later entry of equal time wins.
        Notification.Action newest = null;
        long postTime = Long.MIN_VALUE;
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification.Action[] actions = posted.getNotification().actions;
            // A notification without actions has a null array and is skipped.
            for (Notification.Action action : actions != null ? actions : new Notification.Action[0]) {
                if (action.getRemoteInputs() != null && posted.getPostTime() >= postTime) {
                    newest = action;
                    postTime = posted.getPostTime();
                }
            }
        }
        if (newest == null) {
            return false;
        }
        Bundle results = new Bundle();
        for (RemoteInput input : newest.getRemoteInputs()) {
            // Every remote input of the action gets the same text.
            results.putCharSequence(input.getResultKey(), text);
        }
        Intent intent = new Intent();
        // The results go into a fill-in intent that is sent through the action's PendingIntent, as
        // the system does for an inline reply.
        RemoteInput.addResultsToIntent(newest.getRemoteInputs(), intent, results);
        newest.actionIntent.send(app, 0, intent);
        return true;
    }

    private View find(View root, String idName) {
        // The app's ids come first, then the platform's, so names such as button1 on a platform
        // dialog are found too.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        // Identifier 0 means the name is unknown; findViewById searches only the given root, so a
        // view in another window is not found.
        return id == 0 ? null : root.findViewById(id);
    }
}
