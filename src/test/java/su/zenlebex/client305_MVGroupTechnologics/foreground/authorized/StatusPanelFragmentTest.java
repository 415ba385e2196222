/*
 * Drives the status panel through Robolectric against a scripted dispatch server. The server is
 * started and the app configured before each test, and then each test calls openPanel to launch,
 * log in and keep the panel fragment. Each test sends protocol lines with server.send and then
 * waits, either for the UI to change or for the request the app sends back. The helpers answer
 * dialogs by their message text and read the service's current order through the panel's binder.
 * openPanel has to run before any helper that touches activity, panel or the panel's views.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import app.ui.ResourceUtils;

import su.zenlebex.client305_MVGroupTechnologics.AppUnderTest;
import su.zenlebex.client305_MVGroupTechnologics.DispatchServerProcess;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.assignedOrders.AssignedOrdersFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenu.messages.GlobalChatChannelFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenu.preferences.PreferencesFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenuAdvanced.photo_report.PhotoReportFragment;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

public class StatusPanelFragmentTest extends AppUnderTest {
    /**
     * Set only by openPanel, so tests that read its nav controller or service must call openPanel
     * first.
     */
    private StatusPanelFragment panel;

    public StatusPanelFragmentTest() {
        super(Duration.ofMillis(300));
    }

    @Before
    public void start() throws Exception {
        startServer();
        configureStarted();
    }

    /** Starts the app, logs in and waits for the status panel. */
    private void openPanel() throws Exception {
        // The factory is installed on the launched activity's fragment manager before logging in,
        // so it is already in place when the first offer makes the panel create its offer screen.
        launch();
        // An empty screen stands in for the offer screen (OrderScreensTest tests it): popped, the
        // offer stays unanswered while the test plays the trip.
        activity.getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @Override
            public Fragment instantiate(ClassLoader classLoader, String className) {
                // Only class names ending in ".OrderAskFragment" are swapped; every other fragment
                // is still built by the default factory from its class name.
                return className.endsWith(".OrderAskFragment") ? new Fragment() : super.instantiate(classLoader, className);
            }
        });
        // With "asklogin" set, the app shows its own login dialog, which
        // theLoginDialogSendsWhatIsTypedAndOpensTheSettings fills in itself, so here the helper
        // only waits for the main menu; otherwise logIn() completes the login.
        if (preferences.getBoolean("asklogin", false))
            waitFor(() -> activity.getCurrentFragment() instanceof MainMenuFragment);
        else
            logIn();
        // The panel is whatever the nav host's child manager reports as its primary navigation
        // fragment; the cast fails if another screen is primary when the login finishes.
        panel = (StatusPanelFragment) ((NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navHostFragment)).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for a request ($;<id>;NAME;data) that ends with the text. */
    private void awaitRequest(String end) throws InterruptedException {
        // Each request starting with "$;" is consumed and dropped unless its tail matches; for
        // example, "$;5;SETPROFILE;2" ends with ";SETPROFILE;2" and ends the loop.
        while (!server.await("$;").endsWith(end)) {
        }
    }

    /** Waits for a dialog whose message holds the text, and answers it with the button. */
    private void answer(String message, int button) throws InterruptedException {
        // Because contains("") is true for every string, an empty message text matches any showing
        // dialog; change() relies on this to confirm a preference dialog.
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && message(dialog).contains(message);
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both the platform and AppCompat dialogs are handled because they are separate classes
        // without a shared getButton; any other Dialog type makes the cast fail.
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(button).performClick();
        else
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        // Idling lets the work posted by the click run before the caller checks its effects.
        idle();
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Dialogs with a custom layout and no android.R.id.message view give "", so only an empty
        // search text can match them.
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void showsTheDriverTheBusyStateAndTheProfilesToChooseFrom() throws Exception {
        // With "showpriority" set to "1", the priority row is visible, as the check on
        // navigationUserPriorityLayout below confirms.
        preferences.edit().putString("showpriority", "1").commit();
        openPanel();
        server.send("USR_JSON;{\"id\":\"7\",\"code\":\"123\",\"name\":\"Ivan\",\"priority\":3}");
        server.send("BLNC;150.5");
        server.send("BONUSACCOUNT;20");
        server.send("BUSYSTATE;1");
        server.send("PROFILESTATUS;{\"active\":1,\"available\":[{\"id\":1,\"name\":\"City\"},{\"id\":2,\"name\":\"Airport\"}]}");
        // The profile button takes the name of the entry whose id equals "active", which is 1,
        // giving "City".
        waitFor(() -> text(R.id.navigationMenuProfileButton).equals("City"));
        // The balance of 150.5 is shown with two decimals, as "150.50".
        waitFor(() -> text(R.id.topStatusPanelText).contains("Balance: 150.50"));
        assertTrue(text(R.id.topStatusPanelText).startsWith("Online  Busy"));
        assertEquals("123 Ivan 3 20", text(R.id.navigationUserCodeText) + " " + text(R.id.navigationUserNameText) + " "
                + text(R.id.navigationUserPriorityText) + " " + text(R.id.navigationUserBonusText));
        assertTrue(shown(R.id.navigationUserPriorityLayout) && shown(R.id.navigationUserBonusLayout));
        assertTrue(activity.findViewById(R.id.navigationMenuProfileButton).isEnabled());

        tap(R.id.navigationMenuProfileButton);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item index 1 is the second entry, Airport with id 2, so the app asks for SETPROFILE;2.
        shadowOf(choice).clickOnItem(1);
        awaitRequest(";SETPROFILE;2");
    }

    @Test
    public void theMenuOpensItsScreensReportsAnErrorWarnsOfGpsAndExits() throws Exception {
        openPanel();
        tap(R.id.navigationMenuAssignedOrdersButton);
        assertTrue(activity.getCurrentFragment() instanceof AssignedOrdersFragment);
        // The assigned orders screen opened from the menu gets page 0 in its arguments, while -1
        // stands for a missing argument.
        assertEquals(0, activity.getCurrentFragment().requireArguments().getInt("page", -1));
        tap(R.id.navigationMenuMessagingButton);
        assertTrue(activity.getCurrentFragment() instanceof GlobalChatChannelFragment);
        tap(R.id.navigationMenuSettingsButton);
        assertTrue(activity.getCurrentFragment() instanceof PreferencesFragment);
        tap(R.id.navigationMenuButton);
        assertTrue(activity.getCurrentFragment() instanceof MainMenuFragment);
        tap(R.id.mainMenuPhotoReportButton);
        assertTrue(activity.getCurrentFragment() instanceof PhotoReportFragment);

        tap(R.id.navigationMenuErrorReportButton);
        // The error report opens as a child fragment of the panel under the tag "errorReport", not
        // as a navigation destination.
        assertTrue(panel.getChildFragmentManager().findFragmentByTag("errorReport").isAdded());

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Turning the GPS provider off through the shadow makes the gpsDisabled banner appear, and
        // the enable button then opens the system location settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitFor(() -> shown(R.id.gpsDisabled));
        tap(R.id.gpsEnableButton);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        waitFor(() -> !shown(R.id.gpsDisabled));

        tap(R.id.exitButton);
        answer("Close the app?", DialogInterface.BUTTON_POSITIVE);
        // The app sends $EXIT to the server before it finishes the activity.
        server.await("$EXIT");
        assertTrue(activity.isFinishing());
        // The activity has already finished itself, so the controller is cleared.
        controller = null;
    }

    @Test
    public void theLoginDialogSendsWhatIsTypedAndOpensTheSettings() throws Exception {
        // The stored login "old" sits in preferences while the app shows its own login dialog.
        preferences.edit().putBoolean("asklogin", true).putString("login", "old").commit();
        openPanel();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.loginSettingsButton).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof PreferencesFragment);
        // Opening the settings from the login dialog leaves "sid" stored as an empty string.
        assertEquals("", preferences.getString("sid", null));

        // Back on the panel the service still waits for a login.
        activity.onBackPressed();
        // Back from the settings, the panel shows the main menu again and the login dialog is on
        // screen once more.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && activity.getCurrentFragment() instanceof MainMenuFragment);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.loginEdit)).setText("driver");
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("secret");
        login.findViewById(R.id.loginOkButton).performClick();
        assertFalse(login.isShowing());
        // The login request carries the typed login and password between semicolons, with a
        // trailing semicolon.
        server.await("$LGN;driver;secret;");
        // the panel, back from the settings, hears each event once
        server.send("PHOTOREPORT;reject;Blurred");
        waitFor(() -> ShadowDialog.getLatestDialog() != login && ShadowDialog.getLatestDialog().isShowing());
        idle();
        // A count of exactly one fails if the panel, after coming back from the settings, reacts
        // to the event more than once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && message(dialog).startsWith("The photo report is rejected")).count());
    }

    @Test
    public void theServicesOffersAndRequestsAreAnsweredThroughTheBinder() throws Exception {
        openPanel();
        // a prompt left with back does not keep the next one away
        server.send("REQUEST_SESSION_INIT;Shift;100");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The first prompt is dismissed with back, and the same request is sent again so the test
        // can check that a new prompt still appears.
        ShadowDialog.getLatestDialog().onBackPressed();
        server.send("REQUEST_SESSION_INIT;Shift;100");
        // A price of 100 is shown as 100.00.
        answer("Start the paid work session Shift for 100.00?", DialogInterface.BUTTON_POSITIVE);
        server.await("$SESSION_INIT");
        server.send("REQUEST_SESSION_INIT;Day;250;{\"type\":\"prepay\",\"duration\":1500}");
        // Read as minutes, 1500 is 1440 + 60, which gives 1 day, 1 hour and 0 minutes, shown as
        // 1:01:00.
        answer("Session: Day\nDuration (days:hours:minutes): 1:01:00\nPrice: 250.00", DialogInterface.BUTTON_POSITIVE);
        server.await("$SESSION_INIT");
        // For a postpay session, the billing time is shown with a space in place of the "T" and
        // without seconds.
        server.send("REQUEST_SESSION_INIT;Month;900;{\"type\":\"postpay\",\"billing_time\":\"2030-01-31T10:00:00\"}");
        // The negative button declines the session, and this test waits for no request after it.
        answer("Session: Month\nBilled on 2030-01-31 10:00\nPrice: 900.00", DialogInterface.BUTTON_NEGATIVE);

        // The proposal comes when the driver is back on the panel.
        server.send("PROFILESTATUS;{\"active\":1,\"available\":[{\"id\":2,\"name\":\"Airport\",\"score\":5},{\"id\":1,\"name\":\"City\"}]}");
        // The profile list, with Airport first and a score, makes the app send $RGNS before any
        // prompt is shown.
        server.await("$RGNS");
        // Pausing and resuming brings the panel back to the foreground, and the profile proposal
        // is shown there.
        controller.pause().resume();
        answer("Switch to the profile Airport?", DialogInterface.BUTTON_POSITIVE);
        awaitRequest(";SETPROFILE;2");

        server.send("PHOTOREPORT;reject;Blurred");
        // Accepting the rejection prompt takes the driver straight to the photo report screen.
        answer("The photo report is rejected: Blurred\nMake the photo report now?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.getCurrentFragment() instanceof PhotoReportFragment);
    }

    /** Taps the setting on the settings screen and gives its dialog the text. */
    private void change(PreferencesFragment screen, String key, String text) throws InterruptedException {
        // The preference's edit dialog is opened, its android.R.id.edit field is filled, and
        // answer("") then confirms whichever dialog is showing.
        screen.findPreference(key).performClick();
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText(text);
        answer("", DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aSettingChangedOnTheScreenIsStoredAndUsedAndANewServerOrLoginConnectsAgain() throws Exception {
        // A second server, expecting the login "other" with the password "secret", is started so
        // the app can be pointed at its port.
        DispatchServerProcess second = DispatchServerProcess.start(0, "other", "secret");
        try {
            openPanel();
            tap(R.id.navigationMenuSettingsButton);
            waitFor(() -> activity.getCurrentFragment() instanceof PreferencesFragment);
            PreferencesFragment screen = (PreferencesFragment) activity.getCurrentFragment();
            // SharedPreferences holds its listeners weakly: the service's and the screen's must
            // outlive a collection.
            System.gc();
            change(screen, "mainPort", String.valueOf(second.port));
            assertEquals(String.valueOf(second.port), preferences.getString("mainPort", null));
            // After the port is changed, the app logs in again, now to the second server and still
            // with the old credentials.
            second.await("$LGN;driver;secret;");
            change(screen, "login", "other");
            // Changing only the login makes the app reconnect with the new login.
            second.await("$LGN;other;secret;");

            assertEquals("Automatic", screen.findPreference("screen_orientation").getSummary());
            screen.findPreference("screen_orientation").performClick();
            idle();
            // Item 1 of the orientation list is stored as "port".
            shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
            idle();
            assertEquals("port", preferences.getString("screen_orientation", null));
            controller.pause().resume();
            // The stored "port" value takes effect on resume as
            // SCREEN_ORIENTATION_SENSOR_PORTRAIT.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

            // the light theme: the screen is made again in its style
            screen.findPreference("theme").performClick();
            idle();
            shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
            idle();
            // The theme change makes the activity again, so the test reads the new instance from
            // controller.get() and not from the activity field.
            assertEquals(R.style.SkatTheme_Light, ResourceUtils.getThemeId(controller.get()));
            // its drawer light too, under the light theme's dark text
            View drawer = ((ViewGroup) controller.get().findViewById(R.id.statusPanelDrawer)).getChildAt(1);
            assertEquals(0xFFFAFAFA, ((ColorDrawable) drawer.getBackground()).getColor());
        } finally {
            // Closing in finally stops the second server even when an assertion fails.
            second.close();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePhotoReportTakesEachPhotoWithTheCameraAndShowsItCompressed() throws Exception {
        openPanel();
        tap(R.id.mainMenuPhotoReportButton);
        waitFor(() -> activity.getCurrentFragment() instanceof PhotoReportFragment);
        tap(R.id.photoReportTakeButton);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes a 2048x1536 picture, taken turned (EXIF), to the file it is given.
        File picture = File.createTempFile("camera", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(picture.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(picture.toPath()));
        }
        // Returning RESULT_OK for the camera intent lets the fragment process the file the camera
        // wrote.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        File[] saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_report").listFiles();
        assertEquals(1, saved.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), bounds);
        // The EXIF tag turns 2048x1536 into 1536x2048, and halving that gives the stored 768x1024.
        assertEquals("image/jpeg 768x1024", bounds.outMimeType + " " + bounds.outWidth + "x" + bounds.outHeight);
        ViewGroup photos = activity.findViewById(R.id.photoReportPhotos);
        Bitmap shown = ((BitmapDrawable) ((ImageView) photos.getChildAt(photos.getChildCount() - 1)).getDrawable()).getBitmap();
        // The photo shown is the last child of photoReportPhotos, and it keeps the stored height
        // of 1024.
        assertEquals(1024, shown.getHeight());
    }

    @Test
    public void anOfferOpensTheOrderAskScreenAndTheTripStartIsAskedWhenDriving() throws Exception {
        openPanel();
        // no, do not ask, yes: each time for another order at the client's
        int[] answers = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        for (int id = 77; id < 80; id++) {
            server.send("ORDJSON;{\"id\":" + id + "}");
            int offered = id;
            waitFor(() -> panel.getNavController().getCurrentDestination().getId() == R.id.orderAskFragment
                    && ((Order) panel.getNavController().getCurrentBackStackEntry().getArguments().getParcelable("order")).getId() == offered);
            Bundle args = panel.getNavController().getCurrentBackStackEntry().getArguments();
            // The panel opens the offer in mode 1 and with a deadline still in the future.
            assertEquals(1, args.getInt("mode"));
            assertTrue(args.getLong("timeoutTimestamp") > System.currentTimeMillis());
            panel.getNavController().popBackStack();

            // The flag is set again on every pass because the neutral answer clears it.
            preferences.edit().putBoolean("cfrmNotStartedTaximeter", true).commit();
            server.send("ORDST;" + id + ";11");
            waitFor(() -> Integer.valueOf(11).equals(order().getStatus()));
            // a fix at driving speed
            simulateFix(55.75, 10);
            answer("Start the taximeter?", answers[id - 77]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Only the neutral answer, given to order 78, turns the flag off.
            assertEquals(id != 78, preferences.getBoolean("cfrmNotStartedTaximeter", true));
            if (id < 79) {
                // Orders 77 and 78 are cancelled with status 95 so that no current order is left
                // before the next offer.
                server.send("ORDST;" + id + ";95");
                waitFor(() -> order() == null);
            }
        }
        // Only the positive answer, given to order 79, is checked: the app reports status 4 to the
        // server and stores it on the current order.
        server.await("$ORDST;79;4");
        assertEquals(Integer.valueOf(4), order().getStatus());
    }

    @Test
    public void theServicesNotificationsShowInThePanelUntilClosed() throws Exception {
        openPanel();
        server.send("PHOTOREPORT;accept");
        ViewGroup list = activity.findViewById(R.id.inAppNotificationsList);
        waitFor(() -> list.getChildCount() == 1);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        // The row's text view holds a first line and then the notification text, and child 1 of
        // the row closes it.
        assertTrue(((TextView) row.getChildAt(0)).getText().toString().endsWith("\nThe photo report is accepted"));
        row.getChildAt(1).performClick();
        waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void anOfferThatCameWhileThePanelWasAwayIsShownOnItsReturn() throws Exception {
        openPanel();
        controller.pause();
        server.send("ORDJSON;{\"id\":76}");
        // While the activity is paused, the offer is kept as an active request on the host instead
        // of being shown.
        waitFor(() -> host.get().hasActiveRequests());
        controller.resume();
        waitFor(() -> panel.getNavController().getCurrentDestination().getId() == R.id.orderAskFragment);
        assertEquals(76, (int) ((Order) panel.getNavController().getCurrentBackStackEntry().getArguments().getParcelable("order")).getId());
        // the offer is on the screen: no alarm declines it at its deadline
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            assertNotEquals("order.dismiss", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    private Order order() {
        try {
            // RemoteException is wrapped in an AssertionError so that waitFor lambdas can call
            // order() without handling a checked exception.
            return panel.getService().getCurrentOrder();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }
}
