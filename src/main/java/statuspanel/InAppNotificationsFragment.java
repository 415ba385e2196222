/*
 * Keeps two pieces of state and draws them into one vertical layout. One is the offered order and
 * its answer deadline, set from outside through showOrderNotification. The other is a list of the
 * service's notifications, replaced whenever a NotifyManager event with code 1 arrives. Both are
 * held in fields, so onCreateView redraws them when the view is made again. Events that come while
 * there is no view only update the fields. A tap on the order line opens the offer screen in mode
 * 2 with the order and its deadline. A close button does not remove its row itself: it asks
 * SkatService to hide that notification, and the row goes away only when the next event sends a
 * list without it.
 */
package statuspanel;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.NavOptionsHelper;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.ServiceFragment;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;

/**
 * The order offered beside the current one (mode 2) and the time its answer is due, shown until
 * none waits any more, a tap opening its offer screen; below it the service's notifications (event
 * NotifyManager 1), the newest last, each with a button that closes it (the service's "notify.hide").
 */
public class InAppNotificationsFragment extends ServiceFragment {
    private Order order;
    private long deadline;
    private TextView text;
    private LinearLayout list;
    /**
     * Parallel to notifications: the id at index i belongs to the notification at index i. Both
     * start empty, so no rows are shown before the first event.
     */
    private List<Integer> notificationIds = new ArrayList<>();
    private List<Notification> notifications = new ArrayList<>();

    public static InAppNotificationsFragment newInstance() {
        return new InAppNotificationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        text = new TextView(inflater.getContext());
        text.setId(R.id.inAppNotificationsText);
        text.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putInt("mode", 2);
            args.putParcelable("order", order);
            // The deadline goes to the offer screen as a timestamp in milliseconds, the same value
            // shown on the line.
            args.putLong("timeoutTimestamp", deadline);
            navController.navigate(R.id.orderAskFragment, args, NavOptionsHelper.defaultOptions());
        });
        view.addView(text);
        list = new LinearLayout(inflater.getContext());
        list.setId(R.id.inAppNotificationsList);
        list.setOrientation(LinearLayout.VERTICAL);
        view.addView(list);
        // Redraws from the fields, which may have been set while no view existed.
        show();
        showNotifications();
        return view;
    }

    @Override
    public void onDestroyView() {
        // With these nulled, show and showNotifications return early until the next onCreateView.
        text = null;
        list = null;
        super.onDestroyView();
    }

    @Override
    protected void onServiceConnected() {
        eventManager.subscribe("NotifyManager", 1, (code, bundle) -> {
            // Each event replaces both lists as a whole instead of adding to them, so the event
            // must carry every notification still open.
            notificationIds = bundle.getIntegerArrayList("notificationsIds");
            notifications = bundle.getParcelableArrayList("notifications");
            showNotifications();
        });
    }

    /** The order, or null when none waits; the deadline in ms since 1970. */
    public void showOrderNotification(Order order, long deadline) {
        this.order = order;
        this.deadline = deadline;
        show();
    }

    private void show() {
        if (text == null) {
            return;
        }
        // A null order hides the line; the deadline is then ignored.
        text.setVisibility(order == null ? View.GONE : View.VISIBLE);
        if (order != null) {
            // Only the time of day is shown, in the device's 12- or 24-hour format. The date is
            // left out.
            text.setText(getString(R.string.order_offered_until, order.getId(),
                    DateFormat.getTimeFormat(requireContext()).format(new Date(deadline))));
        }
    }

    /** Each notification's title and text beside its close button. */
    private void showNotifications() {
        if (list == null) {
            return;
        }
        // Every row is rebuilt from the lists each time, so none is kept from the previous draw.
        list.removeAllViews();
        for (int i = 0; i < notificationIds.size(); i++) {
            // Copied into a local so each button's listener sends its own id, not the last one in
            // the loop.
            int id = notificationIds.get(i);
            Bundle extras = notifications.get(i).extras;
            TextView message = new TextView(requireContext());
            message.setText(extras.getCharSequence(Notification.EXTRA_TITLE) + "\n" + extras.getCharSequence(Notification.EXTRA_TEXT));
            Button close = new Button(requireContext());
            close.setText(R.string.notification_close);
            // Sends the "notify.hide" action with this row's id to the service; the list changes
            // only when the service answers with a new event.
            close.setOnClickListener(v -> requireContext().startService(
                    new Intent(requireContext(), SkatService.class).setAction("notify.hide").putExtra("notify.id", id)));
            LinearLayout row = new LinearLayout(requireContext());
            // Width 0 with weight 1 lets the message fill the space the button leaves, with the
            // button at its natural size on the right.
            row.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(close);
            list.addView(row);
        }
    }
}
