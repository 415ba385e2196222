/*
 * Frames the signed-in screen. It hosts four child status panels and a nested navigation host,
 * wires the side-menu buttons, and passes events from a bound background service to the UI. Events
 * arrive two ways. Numbered serviceEvents subscriptions are made in onResume once the service
 * connects. A StatusCallbackStub built in onCreateView posts every binder callback to the
 * main-thread handler before it touches views or dialogs. onServiceBound adds that callback, and
 * onPause removes it and clears the subscriptions, so listeners live only between resume and
 * pause. Login, session, taximeter and profile dialogs send the user's choice back through service
 * calls.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized;

import statuspanel.ActiveOrdersPanelFragment;
import statuspanel.BottomStatusPanelFragment;
import statuspanel.InAppNotificationsFragment;
import statuspanel.TopStatusPanelFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

import com.google.common.base.Joiner;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;

import errorreport.ErrorReportDialog;
import app.common.CurrencyFormat;
import imaging.UserImageTransformation;
import regions.RegionSelectDialog;
import app.ui.Logger;
import app.ui.NavOptionsHelper;
import app.ui.PhotoReportDialogs;
import app.ui.StringUtils;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.MainActivity;
import su.zenlebex.client305_MVGroupTechnologics.foreground.ServiceFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.assignedOrders.AssignedOrdersFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenu.messages.GlobalChatChannelFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenu.messages.GlobalChatWriteFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenu.preferences.PreferencesFragment;
import su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenuAdvanced.photo_report.PhotoReportFragment;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.User;
import su.zenlebex.client305_MVGroupTechnologics.service.StatusCallback;

/**
 * The fields and helpers used below but not declared here, such as service, serviceEvents,
 * preferences, activity, navController, isServiceConnected, runOnServiceConnected,
 * connectToService and hideNavigationMenu, are inherited from ServiceFragment or its supertypes.
 */
public class StatusPanelFragment extends ServiceFragment {
    /**
     * Bound to the main looper in onCreateView. Service callbacks can arrive off the main thread,
     * so each one is posted here before it touches views, panels or dialogs.
     */
    Handler mainHandler;

    /**
     * Inflated in onCreateView. bindNavigation, showUser and updateGpsStatus can run before the
     * view exists, so they check this for null.
     */
    View rootView;
    /**
     * Created in onCreateView, added in onServiceBound and removed in onPause. The same instance
     * must go to both calls, or the service keeps the old listener.
     */
    StatusCallback.StatusCallbackStub serviceCallbacks;
    /**
     * This panel and the three below are looked up or created in initStatusPanels. The service
     * callbacks write into the top, bottom and notifications panels.
     */
    TopStatusPanelFragment topPanel;
    BottomStatusPanelFragment bottomPanel;
    ActiveOrdersPanelFragment activeOrdersPanel;
    InAppNotificationsFragment notificationsPanel;
    /**
     * Built on first use by showStartTaximeterDialog and then reused, so repeated events show one
     * dialog rather than a stack of them.
     */
    AlertDialog startTaximeterDialog;

    /**
     * Set while a session confirmation dialog is on screen. showConfirmDialog checks it to drop
     * further offers.
     */
    private boolean askDialogShown = false;

    /**
     * Created in onCreate from the hosting activity. It ties the service to the nested
     * NavController, and bindNavigation asks it first whether that is already done.
     */
    private NavigationBinder navigationBinder;
    /**
     * Holds the last user passed to showUser, which may be null. initStatusPanels reads it to seed
     * the balance of a newly created top panel.
     */
    private User user;

    /**
     * Registered in onResume for location provider changes unless allow_no_gps is "1", and
     * unregistered in onPause. Each broadcast re-checks the GPS provider and toggles the warning
     * panel.
     */
    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateGpsStatus();
        }
    };

    //region Control listeners

    private void onMenuButtonClicked(View v) {
        // The view listeners take a View only so they fit View.OnClickListener method references.
        // They ignore it and delegate to the public actions below.
        this.openMainMenu();
    }

    private void onProfileButtonClicked(View v) {
        this.onProfileClicked();
    }

    private void onAssignedOrdersClicked(View v) {
        this.openAssignedOrders();
    }

    private void onMessagingClicked(View v) {
        this.openGlobalChat();
    }

    private void onSettingsClicked(View v) {
        this.openPreferences();
    }

    private void onExitClicked(View v) {
        this.openExitMenu();
    }

    private void onLoginOkClicked(Dialog dialog, View v) {

        // Returning here skips dismiss, so the dialog stays open with its input and the user can
        // press OK again once the service is connected.
        if (!this.isServiceConnected()) {
            return;
        }

        EditText loginEdit = dialog.findViewById(R.id.loginEdit);
        EditText passwordEdit = dialog.findViewById(R.id.passwordEdit);

        try {
            // Both fields are read at click time. A failed remote call is only logged, and the
            // dialog is still dismissed below, so the user is not told the login was not sent.
            this.service.login(loginEdit.getText().toString(), passwordEdit.getText().toString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        dialog.dismiss();
    }

    private void onLoginExitClicked(View v) {
        this.exitApp();
    }

    private void onLoginSettingsClicked(Dialog dialog, View v) {
        // commit writes the empty sid synchronously, so the value is stored before the preferences
        // screen opens.
        App.getPreferences(requireContext()).edit().putString("sid", "").commit();
        navController.navigate(R.id.preferencesFragment);
        dialog.dismiss();
    }

    private void onSessionConfirmed(DialogInterface dialog, int which) {

        // Returning early leaves askDialogShown set, but the dialog's dismiss listener clears it
        // anyway when the button closes the dialog.
        if (!this.isServiceConnected()) {
            return;
        }

        this.askDialogShown = false;
        try {
            // The literal packet string is passed to the service unchanged.
            this.service.sendPacket("$SESSION_INIT");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void onSessionCancelled(DialogInterface dialog, int which) {
        this.askDialogShown = false;
    }

    private void onStartTaximeterPositive(DialogInterface dialog, int which) {

        // Without a connection the dialog stays open, and a later service event can still dismiss
        // it through dismissStartTaximeterDialog.
        if (!this.isServiceConnected()) {
            return;
        }

        try {
            // The current order is fetched at click time rather than when the dialog opened. If
            // the service has none, no trip starts, but the dialog is still dismissed.
            Order order = this.service.getCurrentOrder();
            if (order != null) {
                service.startTrip(order.getId());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // Unlike the other handlers here, a remote failure is also shown to the user as a
            // short toast with the exception text.
            Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        dialog.dismiss();
    }

    private void onStartTaximeterNegative(DialogInterface dialog, int which) {

        if (!this.isServiceConnected()) {
            return;
        }

        try {
            // This tells the service that the driver refused, rather than only closing the dialog.
            service.declineTaximeterStart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        dialog.dismiss();
    }

    private void onStartTaximeterNeutral(DialogInterface dialog, int which) {
        // The preference is written before the connection check, so "do not ask" is stored even
        // when the decline below cannot reach the service.
        this.preferences.edit().putBoolean("cfrmNotStartedTaximeter", false).commit();

        if (!this.isServiceConnected()) {
            return;
        }

        try {
            service.declineTaximeterStart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        dialog.dismiss();
    }

    private void onGpsEnableClicked(View view) {
        this.openLocationSettings();
    }

    //endregion Control listeners

    //region Service listeners

    private void registerServiceListeners() {
        // Each numbered event on this channel routes to the handler beside it. onPause clears
        // these subscriptions, so they are made again on every resume.
        serviceEvents.subscribe("SkatServiceState", 1, this::onBusyStateReceived);
        serviceEvents.subscribe("SkatServiceState", 3, this::onProfileNameReceived);
        serviceEvents.subscribe("SkatServiceState", 11, this::onAskDialogReceived);
        serviceEvents.subscribe("SkatServiceState", 9, this::onUserReceived);
        serviceEvents.subscribe("SkatServiceState", 13, this::onRejectAsked);

        // Safe to call repeatedly, because bindNavigation returns early once the binder reports it
        // is bound.
        this.bindNavigation();

        // The subscriptions above are made even without a service. Only the remote requests below
        // need it.
        if (this.service == null) {
            return;
        }

        try {
            // These run after the subscriptions, so anything the service sends in reply can reach
            // the new handlers.
            this.service.requestLogin();
            this.service.resendStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void onBusyStateReceived(int id, Bundle args) {

        // Both flags default to false when the key is missing, which reads as "not busy".
        boolean simpleBusy = args.getBoolean("isBusy");
        boolean systemBusy = args.getBoolean("isSystemBusy");

        this.topPanel.setBusy(simpleBusy, systemBusy);
    }

    private void onProfileNameReceived(int id, Bundle args) {
        String profileName = args.getString("profileName");
        // A missing flag means disabled. Together with a null name, that hides the profile button
        // in updateProfileButton.
        boolean changeEnabled = args.getBoolean("profileChangeEnabled", false);

        this.updateProfileButton(profileName, changeEnabled);
    }

    private void onAskDialogReceived(int id, Bundle args) {
        // A missing key counts as false, so an event without it dismisses any open taximeter
        // dialog.
        boolean askStartTaximeter = args.getBoolean("showAskDialog", false);

        // requireContext throws IllegalStateException once the fragment is detached. A late event
        // is therefore dropped instead of crashing.
        try {
            if (askStartTaximeter) {
                this.showStartTaximeterDialog();
            } else {
                this.dismissStartTaximeterDialog();
            }
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    private void onUserReceived(int id, Bundle args) {
        // The Bundle needs the app's class loader to unparcel User. Without it, reading the
        // parcelable can fail to find the class.
        args.setClassLoader(User.class.getClassLoader());
        User user = args.getParcelable("user");
        // A null user is ignored, so the last shown user stays on screen.
        if (user == null) return;

        try {
            this.showUser(user);
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    private void onRejectAsked(int id, Bundle args) {
        if (!args.getBoolean("ask")) {
            return;
        }
        // No request is shown if the activity is not MainActivity or the photo report screen is
        // already open, so the report is not covered by its own prompt.
        if (!(activity instanceof MainActivity)) return;
        //noinspection ConstantConditions
        if (((MainActivity) activity).getCurrentFragment() instanceof PhotoReportFragment) return;

        String rejectMessage = args.getString("rejectMessage");

        try {
            // The request is shown against the nested navigation host, the primary navigation
            // fragment of this fragment's child manager.
            PhotoReportDialogs.showPhotoReportRequest(getChildFragmentManager().getPrimaryNavigationFragment(), rejectMessage);
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    //endregion Service listeners

    @Override
    protected void onServiceBound() {
        // This mirrors onPause: sound is turned on here and off there, and the route listener is
        // added here and removed there.
        super.onServiceBound();

        // The parent's binding work runs first. Without a service there is nothing to register,
        // and onPause copes with a null service too.
        if (this.service == null) {
            return;
        }

        try {
            this.service.setSound(true);
            this.service.addStatusListener(this.serviceCallbacks);
            // The profile reload is requested after the listener is added, so a reply can arrive
            // through serviceCallbacks.
            this.service.reloadProfile();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //region UI helpers

    private void bindNavigation() {
        // This check comes first so a repeat call costs nothing. getNavController may return null
        // before the nested host is set as primary, and that null is passed to isBound as is.
        if (this.navigationBinder.isBound(this.getNavController())) {
            return;
        }

        // Binding waits until both the service and the view exist. Whichever arrives later
        // triggers it through registerServiceListeners.
        if (this.service == null || this.rootView == null) {
            return;
        }

        this.navigationBinder.bind(this.service, this.getNavController());
    }

    //endregion UI helpers

    //region UI actions

    private void showStartTaximeterDialog() {
        // The first request builds and shows the dialog. Its message is two strings joined by a
        // newline, and yes, no and do-not-ask map to the three handlers above. Later requests only
        // reshow the same dialog if it is hidden.
        if (this.startTaximeterDialog == null) {
            this.startTaximeterDialog = new AlertDialog.Builder(this.requireContext())
                .setTitle(R.string.confirmation)
                .setMessage(Joiner.on('\n').join(
                    getString(R.string.start_taximeter_notification),
                    getString(R.string.start_taximeter_confirm)))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, this::onStartTaximeterPositive)
                .setNegativeButton(android.R.string.no, this::onStartTaximeterNegative)
                .setNeutralButton(R.string.do_not_ask, this::onStartTaximeterNeutral)
                .show();
        } else if (!this.startTaximeterDialog.isShowing()) {
            this.startTaximeterDialog.show();
        }
    }

    private void dismissStartTaximeterDialog() {
        if (this.startTaximeterDialog == null) {
            return;
        }

        // This does nothing if the dialog was never built, and dismissing an already hidden dialog
        // has no effect.
        this.startTaximeterDialog.dismiss();
    }

    public void updateProfileButton(String profileName, boolean enabled) {
        // The button is looked up on each update rather than cached, and the update is skipped if
        // the layout lacks it.
        Button profileButton = rootView.findViewById(R.id.navigationMenuProfileButton);
        if (profileButton == null) {
            return;
        }

        profileButton.setText(profileName);
        profileButton.setEnabled(enabled);
        // The button is hidden only when there is no name and it is disabled. For example, a null
        // name with enabled true gives a visible, clickable button with empty text.
        profileButton.setVisibility(profileName == null && !enabled ? View.GONE : View.VISIBLE);
        // The listener is set again on every update, so the button responds even if this is the
        // first update after the view was made.
        profileButton.setOnClickListener(this::onProfileButtonClicked);
    }

    public void showUser(User user) {
        // The user is stored before any view work, so a later initStatusPanels can seed the
        // balance even if the view is not there yet.
        this.user = user;

        if (this.topPanel != null) {
            // A missing user or balance shows as 0 rather than leaving an old value. This runs
            // before the rootView check, so the balance updates without a view.
            this.topPanel.setBalance(user == null || user.getBalance() == null ? 0 : this.user.getBalance());
        }

        View view = this.rootView;
        if (view == null) {
            return;
        }

        TextView userCodeText = view.findViewById(R.id.navigationUserCodeText);
        // With no user, the code text keeps whatever it showed before.
        if (this.user != null) {
            if (userCodeText != null) {
                userCodeText.setText(this.user.getCode());
            }
        }

        LinearLayout userLayout = view.findViewById(R.id.navigationUserLayout);

        TextView userNameText = view.findViewById(R.id.navigationUserNameText);
        if (userNameText != null) {
            userNameText.setText(this.user == null ? null : this.user.getName());
            // The whole user block hides when the name is blank. For example, a name of "  " is
            // set but hides the block.
            userLayout.setVisibility(StringUtils.isBlank(userNameText.getText()) ? View.GONE : View.VISIBLE);
        }

        ImageView userImage = view.findViewById(R.id.navigationUserImage);
        if (userImage != null) {
            // Picasso loads the image asynchronously through the transformation and shows the
            // launcher icon until it arrives. The view is only made visible when the user has an
            // image.
            if (this.user.hasImage()) {
                Picasso.get().load(this.user.getImageUrl()).transform(new UserImageTransformation()).placeholder(R.mipmap.ic_launcher).into(userImage);
            }

            userImage.setVisibility(this.user.hasImage() ? View.VISIBLE : View.GONE);
        }

        TextView userPriorityText = view.findViewById(R.id.navigationUserPriorityText);
        if (userPriorityText != null) {
            // The priority is formatted through CurrencyFormat with the third argument false. An
            // absent priority leaves an empty string.
            userPriorityText.setText(this.user != null && this.user.getPriority() != null
                ? CurrencyFormat.formatAmount(requireContext(), this.user.getPriority(), false)
                : ""
            );
        }

        // Only the stored string "1" turns priority on. A missing preference defaults to "0",
        // which keeps it hidden.
        boolean showPriority = Objects.equals(preferences.getString("showpriority", "0"), "1");

        LinearLayout userPriorityLayout = view.findViewById(R.id.navigationUserPriorityLayout);
        if (userPriorityLayout != null) {
            // The priority row needs both the preference and a value. Bonus below has no
            // preference gate.
            userPriorityLayout.setVisibility(
                showPriority && this.user != null && this.user.getPriority() != null ? View.VISIBLE : View.GONE);
        }

        TextView userBonusText = view.findViewById(R.id.navigationUserBonusText);
        if (userBonusText != null) {
            // The bonus is formatted the same way as priority, with an empty string when absent.
            userBonusText.setText(this.user != null && this.user.getBonus() != null
                ? CurrencyFormat.formatAmount(requireContext(), this.user.getBonus(), false)
                : ""
            );
        }

        LinearLayout userBonusLayout = view.findViewById(R.id.navigationUserBonusLayout);
        if (userBonusLayout != null) {
            userBonusLayout.setVisibility(
                this.user != null && this.user.getBonus() != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The child FragmentManager keeps its fragments across recreation, so existing panels are
     * reused. Only missing ones are created, all in one transaction.
     */
    protected void initStatusPanels() {
        FragmentManager fragmentManager = this.getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        this.topPanel = (TopStatusPanelFragment) fragmentManager.findFragmentById(R.id.topStatusPanel);
        if (this.topPanel == null) {
            // The field is assigned inside the add call, so it points at the new panel at once,
            // even though the transaction has not run yet.
            transaction.add(R.id.topStatusPanel, this.topPanel = TopStatusPanelFragment.newInstance());
            // Only a freshly created top panel is seeded from the stored user. A reused one keeps
            // its own state.
            if (this.user != null) {
                this.topPanel.setBalance(this.user.getBalance());
            }
        }

        this.bottomPanel = (BottomStatusPanelFragment) fragmentManager.findFragmentById(R.id.bottomStatusPanel);
        if (this.bottomPanel == null) {
            transaction.add(R.id.bottomStatusPanel, this.bottomPanel = BottomStatusPanelFragment.newInstance());
        }

        this.activeOrdersPanel = (ActiveOrdersPanelFragment) fragmentManager.findFragmentById(R.id.activeOrders);
        if (this.activeOrdersPanel == null) {
            transaction.add(R.id.activeOrders, this.activeOrdersPanel = ActiveOrdersPanelFragment.newInstance());
        }

        this.notificationsPanel = (InAppNotificationsFragment) fragmentManager.findFragmentById(R.id.inAppNotifications);
        if (this.notificationsPanel == null) {
            transaction.add(R.id.inAppNotifications, this.notificationsPanel = InAppNotificationsFragment.newInstance());
        }

        // commit only schedules the transaction. The panel fields are already set, but the panels
        // attach when the fragment manager executes it.
        transaction.commit();
    }

    public void showLoginDialog() {
        // A new dialog is built on every call. Repeated login requests can therefore open more
        // than one.
        final Dialog dialog = new Dialog(this.requireContext());
        dialog.setContentView(R.layout.dialog_login);
        dialog.setTitle(R.string.auth);

        // The window attributes are copied and both dimensions set to MATCH_PARENT, so the login
        // dialog fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        ((Button) dialog.findViewById(R.id.loginOkButton))
            .setOnClickListener(v -> this.onLoginOkClicked(dialog, v));
        ((Button) dialog.findViewById(R.id.loginExitButton))
            .setOnClickListener(this::onLoginExitClicked);
        ((Button) dialog.findViewById(R.id.loginSettingsButton))
            .setOnClickListener(v -> this.onLoginSettingsClicked(dialog, v));

        // The three buttons are wired before show. OK and Settings close the dialog themselves,
        // while Exit leaves the app.
        dialog.show();
    }

    public void showConfirmDialog(String message) {
        // Keeps at most one session confirmation on screen. The flag is cleared when it goes: by
        // yes, no, back or an outside tap.
        if (this.askDialogShown) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.requireContext());
        builder
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.yes, this::onSessionConfirmed)
            .setNegativeButton(R.string.no, this::onSessionCancelled)
            .setOnDismissListener(dialog -> this.askDialogShown = false);

        // The flag is set only after show succeeds, so a failing show does not block later offers.
        AlertDialog alert = builder.create();
        alert.show();
        this.askDialogShown = true;
    }

    public void askStartSession(String sessionName, Double sessionPrice) {
        String message = StringUtils.getString(R.string.start_session_confirm);
        // A named offer uses the detailed string with the name and price. An empty name keeps the
        // plain prompt. Locale.ENGLISH keeps number formatting the same on every device locale.
        message = StringUtils.isEmpty(sessionName) ? message : String.format(Locale.ENGLISH, StringUtils.getString(R.string.start_session_confirm_with_data), sessionName, sessionPrice);

        this.showConfirmDialog(message);
    }

    public void askSessionWithDuration(String sessionName, Double sessionPrice, int sessionDuration) {
        String message = StringUtils.getString(R.string.session_ask)
            + "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_name), sessionName);

        // The Double is unboxed and compared with 0. A zero price leaves only the question and
        // name, with no duration or price lines.
        if (sessionPrice != 0) {
            // The value is treated as minutes, with 1440 per day and 60 per hour. For example,
            // 1530 gives days 1, hours 90/60 = 1 and minutes 30, shown as "1:01:30".
            int days = sessionDuration / 1440;
            int hours = sessionDuration % 1440 / 60;
            int minutes = sessionDuration % 60;

            message += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_duration),
                String.format(Locale.ENGLISH, "%d:%02d:%02d", days, hours, minutes));
            message += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_price), sessionPrice);
        }

        this.showConfirmDialog(message);
    }

    public void askSessionWithBillingDate(String sessionName, Double sessionPrice, Date sessionBillingDate) {
        String message = StringUtils.getString(R.string.session_ask)
            + "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_name), sessionName);

        if (sessionPrice != 0) {
            // Only a priced offer gets the billing date line, which formats the Date object into
            // the resource string.
            message += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_billing_date), sessionBillingDate);
            message += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_price), sessionPrice);
        }

        this.showConfirmDialog(message);
    }

    public void updateGpsStatus() {
        Logger.log("StatusPanelFragment", "Checking GPS access");

        // Without a view there is no panel to toggle. The check repeats when the receiver fires
        // after the view exists.
        if (this.rootView == null) {
            return;
        }

        LocationManager locationManager = (LocationManager) this.requireContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts. Network location being on does not hide the warning.
        boolean locationProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        LinearLayout gpsPanel = this.rootView.findViewById(R.id.gpsDisabled);
        if (gpsPanel != null) {
            // The warning panel shows when GPS is off and hides when it is on. It is skipped if
            // the layout lacks it.
            gpsPanel.setVisibility(locationProviderEnabled ? View.GONE : View.VISIBLE);
        }
    }

    public void createServiceCallbacks() {
        // Every public callback only posts to mainHandler, so the private helpers always run on
        // the main thread. onCreateView calls initStatusPanels first, so the panel fields are set
        // before this stub can be registered.
        this.serviceCallbacks = new StatusCallback.StatusCallbackStub() {
            private void showPermissionsScreen() {
                // This uses the inherited navController, not the nested one that the order screen
                // below uses.
                navController.navigate(R.id.permissionsFragment, null, NavOptionsHelper.defaultOptions());
            }

            private void showLoginPrompt() {
                showLoginDialog();
            }

            // Static because it touches no fragment state. It only cancels the dialog it is given.
            private static void cancelDialog(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }

            // The proposal cannot be cancelled by back or an outside tap. Yes passes profileId to
            // service.setProfile, and no only cancels the dialog.
            private void showProfileProposal(final String message, final int profileId) {
                final androidx.appcompat.app.AlertDialog.Builder profileProposalBuilder =
                    new androidx.appcompat.app.AlertDialog.Builder(requireContext());

                profileProposalBuilder
                    .setMessage(String.format(getString(R.string.profile_proposal), message))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, which) -> acceptProfileProposal(profileId, dialog, which))
                    .setNegativeButton(R.string.no, (dialog, i) -> cancelDialog(dialog, i));

                androidx.appcompat.app.AlertDialog regionAsker = profileProposalBuilder.create();
                regionAsker.show();
            }

            private void acceptProfileProposal(int profileId, DialogInterface dialog, int which) {
                // Without a connection the proposal is dropped. The dialog still closes, because
                // the button dismisses it.
                if (!isServiceConnected()) {
                    return;
                }

                try {
                    service.setProfile(profileId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            private void showOrderAsk(int mode, Order order, long orderTimeoutTimestamp) {
                // The order, its mode and the deadline travel to the order screen as navigation
                // arguments.
                Bundle args = new Bundle();
                args.putInt("mode", mode);
                args.putParcelable("order", order);
                args.putLong("timeoutTimestamp", orderTimeoutTimestamp);

                try {
                    NavDestination currentBackEntry = StatusPanelFragment.this.getNavController().getCurrentDestination();
                    // Navigation happens only when the order screen is not already current. A
                    // later update while it is open does not push a copy, nor does it pass the new
                    // arguments.
                    if (currentBackEntry == null || currentBackEntry.getId() != R.id.orderAskFragment) {
                        StatusPanelFragment.this.getNavController().navigate(R.id.orderAskFragment, args, NavOptionsHelper.defaultOptions());
                    }
                } catch (IllegalStateException e) {
                    // ignored
                }
            }

            private void showStatusCode(int code) {
                topPanel.setStatusCode(code);
            }

            private void showGpsState(boolean enabled, int used, int inView) {
                topPanel.setGpsState(enabled, used, inView);
            }

            private void showOrderNotification(Order order, long timeoutTimestamp) {
                notificationsPanel.showOrderNotification(order, timeoutTimestamp);
            }

            private void showPreOrderCount(int preOrders) {
                topPanel.setPreOrderCount(preOrders);
            }

            private void showProgress(int progress) {
                topPanel.setProgress(progress);
            }

            private void showOrderCounts(int orders, int preOrders, String nextAddress) {
                bottomPanel.showOrderCounts(orders, preOrders, nextAddress);
            }

            // Start events need no UI action. The post keeps this callback in the same shape as
            // the others.
            private static void ignoreStarted() {
            }

            private void refreshAndAskSessionWithBillingDate(String text, double sum, String formattedExpiration) {
                if (!isServiceConnected()) {
                    return;
                }

                try {
                    // The pending offer is cleared first. A remote failure is ignored, and the
                    // question is still shown.
                    service.clearSessionOffer();
                } catch (RemoteException e) {
                    // ignored
                }

                // Joda parses the string as ISO 8601. A string it cannot parse throws from here,
                // before any dialog is shown.
                DateTime dt = new DateTime(formattedExpiration);
                askSessionWithBillingDate(text, sum, dt.toDate());
            }

            private void refreshAndAskSessionWithDuration(String text, double sum, int days) {
                if (!isServiceConnected()) {
                    return;
                }

                try {
                    service.clearSessionOffer();
                } catch (RemoteException e) {
                    // ignored
                }

                // The parameter named days is passed on as askSessionWithDuration's duration,
                // which splits it as minutes.
                askSessionWithDuration(text, sum, days);
            }

            private void refreshAndAskStartSession(String text, double sum) {
                if (!isServiceConnected()) {
                    return;
                }

                try {
                    service.clearSessionOffer();
                } catch (RemoteException e) {
                    // ignored
                }

                // The primitive sum is boxed to the Double that askStartSession takes.
                askStartSession(text, sum);
            }

            @Override
            public void onOrderUpdated(Order order, int mode, long orderTimeoutTimestamp) {
                // The order and deadline are captured in the lambda, so the main thread sees the
                // values from this callback even if more arrive meanwhile.
                mainHandler.post(() -> showOrderAsk(mode, order, orderTimeoutTimestamp));
            }

            @Override
            public void onStatusCode(int code) {
                mainHandler.post(() -> showStatusCode(code));
            }

            @Override
            public void onReset() {
                // A reset sends the user to the permissions screen on the main thread.
                mainHandler.post(() -> showPermissionsScreen());
            }

            @Override
            public void onProgress(int progress) {
                mainHandler.post(() -> showProgress(progress));
            }

            @Override
            public void onPreOrderCount(int preOrders) {
                mainHandler.post(() -> showPreOrderCount(preOrders));
            }

            @Override
            public void onSessionOffered(String text, double sum) {
                mainHandler.post(() -> refreshAndAskStartSession(text, sum));
            }

            @Override
            public void onBilledSessionOffered(final String text, final double sum, final String formattedExpiration) {
                mainHandler.post(() -> refreshAndAskSessionWithBillingDate(text, sum, formattedExpiration));
            }

            @Override
            public void onOrderCounts(int orders, int preOrders, boolean hasOrders, String nextAddress) {
                mainHandler.post(() -> showOrderCounts(orders, preOrders, nextAddress));
            }

            @Override
            public void onGpsState(boolean enabled, int used, int inView) {
                mainHandler.post(() -> showGpsState(enabled, used, inView));
            }

            @Override
            public void onStarted() {
                mainHandler.post(() -> ignoreStarted());
            }

            @Override
            public void onLoginRequested() {
                mainHandler.post(() -> showLoginPrompt());
            }

            @Override
            public void onSideOrderOffered(Order order, long orderEvaluationEndTimestamp) {
                // Side orders go to the in-app notification panel instead of the full order screen
                // used by onOrderUpdated.
                mainHandler.post(() -> showOrderNotification(order, orderEvaluationEndTimestamp));
            }

            @Override
            public void onPrepaidSessionOffered(String text, double sum, int days) {
                mainHandler.post(() -> refreshAndAskSessionWithDuration(text, sum, days));
            }

            @Override
            public void onProfileProposed(String name, int profileId) {
                // The profile proposal dialog is built on the main thread, where requireContext
                // and dialog creation must run.
                mainHandler.post(() -> showProfileProposal(name, profileId));
            }
        };
    }

    protected NavController getNavController() {
        // The nested host is found as the child manager's primary navigation fragment. There is
        // none before it is attached and set primary, hence the null return.
        Fragment navHostFragment = this.getChildFragmentManager().getPrimaryNavigationFragment();
        if (navHostFragment == null) {
            return null;
        }

        return NavHostFragment.findNavController(navHostFragment);
    }

    public void openAssignedOrders() {
        // The menu is hidden first, so a click always closes it even when no navigation follows.
        this.hideNavigationMenu();

        if (!(activity instanceof MainActivity)) return;
        //noinspection ConstantConditions
        if (((MainActivity) activity).getCurrentFragment() instanceof AssignedOrdersFragment) return;

        Bundle args = new Bundle();
        // The list always opens on its first page.
        args.putInt("page", 0);

        this.getNavController().navigate(R.id.assignedOrdersFragment, args, NavOptionsHelper.defaultOptions());
    }

    public void openMainMenu() {
        this.hideNavigationMenu();
        if (!(activity instanceof MainActivity)) return;
        //noinspection ConstantConditions
        if (((MainActivity) activity).getCurrentFragment() instanceof MainMenuFragment) return;

        this.getNavController().navigate(R.id.mainMenuFragment, null, NavOptionsHelper.defaultOptions());
    }

    public void openGlobalChat() {
        this.hideNavigationMenu();
        if (!(activity instanceof MainActivity)) return;
        //noinspection ConstantConditions
        Fragment fragment = ((MainActivity) activity).getCurrentFragment();
        // Both chat screens count as already being in chat, so neither opens the channel again.
        if (fragment instanceof GlobalChatChannelFragment || fragment instanceof GlobalChatWriteFragment)
            return;

        this.getNavController().navigate(R.id.globalChatChannelFragment, null, NavOptionsHelper.defaultOptions());
    }

    public void openPreferences() {
        this.hideNavigationMenu();

        if (!(activity instanceof MainActivity)) return;
        //noinspection ConstantConditions
        if (((MainActivity) activity).getCurrentFragment() instanceof PreferencesFragment) return;

        this.getNavController().navigate(R.id.preferencesFragment, null, NavOptionsHelper.defaultOptions());
    }

    public void onProfileClicked() {
        // The profile button opens the region picker after closing the menu.
        this.hideNavigationMenu();
        openRegions();
    }

    public void openExitMenu() {
        // The exit menu is a static helper on MainMenuFragment, given this fragment as its host.
        MainMenuFragment.showExitMenu(this);
    }

    public void openLocationSettings() {
        // This opens the system location settings, where the user can turn GPS back on.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void openRegions() {
        if (!this.isServiceConnected()) {
            return;
        }

        try {
            // The service's profile list is copied into an ArrayList for the dialog.
            ArrayList<String> profileList = new ArrayList<>(this.service.getProfiles());

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            RegionSelectDialog regionSelector = RegionSelectDialog.newInstance(profileList);
            // The dialog is added by tag without a container, and commit shows it asynchronously.
            // A remote failure only logs and opens nothing.
            transaction.add(regionSelector, "region");
            transaction.commit();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //endregion UI actions

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires MainActivity as the host. Any other activity throws ClassCastException
        // here.
        navigationBinder = new NavigationBinder((MainActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_status_panel, container, false);
        // The handler must exist before createServiceCallbacks, because the stub's callbacks post
        // to it.
        mainHandler = new Handler(requireContext().getMainLooper());

        // The panels come before the callbacks, so every panel field the stub uses is set before
        // the stub can be registered.
        this.initStatusPanels();
        this.createServiceCallbacks();

        String version = null;
        try {
            version = this.requireContext().getPackageManager().getPackageInfo(this.requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView versionText = this.rootView.findViewById(R.id.appVersionText);
        // An unreadable version hides the text with INVISIBLE, which keeps its space in the
        // layout, instead of showing nothing.
        if (StringUtils.isEmpty(version)) {
            versionText.setVisibility(View.INVISIBLE);
        } else {
            versionText.setText(version);
        }

        ((Button) this.rootView.findViewById(R.id.navigationMenuButton)).setOnClickListener(this::onMenuButtonClicked);
        ((Button) this.rootView.findViewById(R.id.navigationMenuAssignedOrdersButton))
            .setOnClickListener(this::onAssignedOrdersClicked);
        ((Button) this.rootView.findViewById(R.id.navigationMenuMessagingButton))
            .setOnClickListener(this::onMessagingClicked);
        ((Button) this.rootView.findViewById(R.id.navigationMenuSettingsButton))
            .setOnClickListener(this::onSettingsClicked);
        ((Button) this.rootView.findViewById(R.id.exitButton))
            .setOnClickListener(this::onExitClicked);
        ((Button) this.rootView.findViewById(R.id.gpsEnableButton))
            .setOnClickListener(this::onGpsEnableClicked);

        // The error report dialog opens in this fragment's child manager.
        final View.OnClickListener errorReportButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorReportDialog.show(getChildFragmentManager());
            }
        };
        ((Button) rootView.findViewById(R.id.navigationMenuErrorReportButton)).setOnClickListener(errorReportButtonListener);

        return this.rootView;
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered, as when allow_no_gps skipped registration, so that case is ignored.
            this.requireContext().unregisterReceiver(this.gpsReceiver);
        } catch (IllegalArgumentException ignored) {}

        try {
            // The NullPointerException catch covers a pause before any service was bound. Removing
            // the same serviceCallbacks instance undoes onServiceBound.
            this.service.setSound(false);
            this.service.removeStatusListener(this.serviceCallbacks);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        // The panel and its parts subscribe again on resume, also when only the panel was away
        // (the settings on the outer graph) and the activity did not clear its subscriptions.
        serviceEvents.clear();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener registration is queued until the service connects, then the connection is
        // started.
        this.runOnServiceConnected(this::registerServiceListeners);
        this.connectToService();

        // With allow_no_gps set to "1", no check runs and no receiver is registered. The warning
        // panel keeps whatever visibility it last had.
        if (Objects.equals(preferences.getString("allow_no_gps", "0"), "1")) {
            return;
        }

        // GPS is checked once before registering, so the panel is right even if no provider change
        // arrives.
        this.updateGpsStatus();
        try {
            this.requireContext().registerReceiver(this.gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        } catch (IllegalArgumentException ignored) {}
    }
}
