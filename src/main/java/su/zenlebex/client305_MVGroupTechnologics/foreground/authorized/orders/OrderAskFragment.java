/*
 * Shows an incoming order offer and lets the driver accept it with an arrival time in minutes,
 * accept it with the last used minutes, confirm a pre-order or reject it, each through a call on
 * the bound service binder. Each request sets inProgress, which disables the controls until the
 * service answers through the SkatOrderCallback listener. That answer is posted to the main thread
 * and handled in onOrderUpdated, which opens the order screen, pops this screen or re-enables the
 * controls. A countdown to timeoutTimestamp, driven by TimeoutTimer, pops the screen when it runs
 * out. While the screen is resumed, moving to an unrelated destination declines the order. Mode
 * and order are read from the arguments in onCreate, before onCreateView uses them.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.ui.NavOptionsHelper;
import app.ui.StringUtils;
import app.ui.TimeoutTimer;
import app.ui.Logger;

import validation.OrderValidator;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.BackHandler;
import su.zenlebex.client305_MVGroupTechnologics.foreground.ServiceFragment;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatOrderCallback;

public class OrderAskFragment extends ServiceFragment implements BackHandler, TimeoutTimer.Listener {
	/**
	 * These keys are also used for the saved instance state in onSaveInstanceState.
	 */
	public static final String ARG_MODE = "mode";
	public static final String ARG_ORDER = "order";
	public static final String ARG_TIMEOUT_TIMESTAMP = "timeoutTimestamp";
	private static final String TAG = "OrderAskFragment";
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);

	/**
	 * Selects the calls and buttons used. Mode 2 accepts by order id and other modes use
	 * acceptActiveOrder. Mode 3 shows the pre-order accept button and mode 4 the confirm button.
	 * Declining calls declineOrder in modes 1 and 2, dropOrder in mode 4, and nothing in other
	 * modes.
	 */
	int mode = 0;
	View view;
	Order order;
	/**
	 * True while a request to the service awaits its answer. Every action returns early while it
	 * is set, and only setInProgress changes it.
	 */
	boolean inProgress;
	/**
	 * Both flags are read from the preferences cfrmTime and cfrmReject in onCreate. When a flag is
	 * set, its action first asks through a ConfirmDialog.
	 */
	boolean confirmTime = false;
	boolean confirmReject = true;

	/**
	 * Filled in onCreateView right after view is set, so setInProgress reaches it only once a view
	 * exists.
	 */
	List<Button> timeButtons;
	/**
	 * Wall-clock milliseconds at which the offer expires. It is saved in the instance state so a
	 * recreated screen keeps the same end.
	 */
	long timeoutTimestamp;
	/**
	 * Makes onOrderUpdated open the order screen at most once, even when several pending updates
	 * arrive.
	 */
	boolean navigatedToOrder = false;

	TimeoutTimer timeoutTimer = new TimeoutTimer(this);
	OrderDetailsFragment orderDetailsFragment;
	Handler handler;
	SkatOrderCallback.Stub serviceListener;
	NavController.OnDestinationChangedListener navigationListener = new NavController.OnDestinationChangedListener() {
		@Override
		public void onDestinationChanged(NavController controller, NavDestination destination, Bundle args) {
			// Staying here, moving to the order screen or opening the accept or reject action
			// screens keeps the order. Any other destination declines it.
			if (destination.getId() != R.id.orderAskFragment && destination.getId() != R.id.orderFragment) {
				if (destination.getId() == R.id.acceptOrderActionFragment ||
						destination.getId() == R.id.rejectOrderActionFragment) {
					return;
				}
				declineOrder();
			}
		}
	};

	/**
	 * Asks the service for the order's current state and runs it through onOrderUpdated. A
	 * RemoteException leaves the last known state on screen.
	 */
	private void refreshOrder() {
		try {
			if (order != null && serviceBinder != null) {
				onOrderUpdated(serviceBinder.getOrderById(order.getId()));
			}
		} catch (RemoteException e) {
			// ignore
		}
	}

	/**
	 * The decline is sent before the screen is popped, so the service hears of it even though the
	 * screen is about to go.
	 */
	void closeScreen() {
		declineOrder();
		navigateBack();
	}

	/**
	 * After confirmation it declines the order, then takes the timeout path, which stops the
	 * countdown and pops the screen.
	 */
	public void confirmCancelOrder() {
		if (order == null || inProgress) {
			return;
		}
		new ConfirmDialog(getContext(), R.string.confirm_cancel_order, (dialog, which) -> {
			this.declineOrder();
			onOrderTimeout();
		});
	}

	/**
	 * Abort order if it only been viewed, but not actually accepted (or rejected)
	 */
	public void declineOrder() {
		// Only one request may be in flight at a time. A second decline, or a decline during an
		// accept, returns here.
		if (inProgress) {
			return;
		}

		if (serviceBinder != null && order != null) {
			try {
				// The flag is set before the call and cleared again if the call throws, so the
				// controls come back on failure.
				setInProgress(true);
				switch (mode) {
					case 1:
					case 2:
						serviceBinder.declineOrder(order.getId());
						break;
					case 4:
						serviceBinder.dropOrder(order.getId());
						break;
				}
			} catch (RemoteException e) {
				setInProgress(false);
				e.printStackTrace();
			}
		}
	}

	public void createServiceListener() {
		// The callback may arrive off the main thread, so the update is posted to the main-looper
		// handler before it touches the UI. Renumbering is ignored on this screen.
		serviceListener = new SkatOrderCallback.Stub() {
			@Override
			public void onOrderRenumbered(int oldId, int newId) {
			}

			@Override
			public void onOrderUpdated(final Order c) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						OrderAskFragment.this.onOrderUpdated(c);
					}
				});
			}
		};
	}

	/**
	 * The minutes come from the clicked button's label, which bindOrderInfo sets. For example, a
	 * label of 10 sends 10 minutes.
	 */
	public void onTimeButtonClick(View view) {
		if (order == null || inProgress) {
			return;
		}
		if (!isServiceBound()) {
			return;
		}

		// The label must parse as a whole number.
		final int minutes = Integer.parseInt(((Button) view).getText().toString());
		if (!this.confirmTime) {
			try {
				setInProgress(true);
				if (this.mode == 2) {
					serviceBinder.acceptOrder(order.getId(), minutes);
				} else {
					serviceBinder.acceptActiveOrder(minutes);
				}
			} catch (RemoteException e) {
				setInProgress(false);
				e.printStackTrace();
			}
		} else {
			// The dialog text is arrival_confirmation, then the minutes, then
			// minutes_with_question_mark. The binding is checked again because it can drop while
			// the dialog is open.
			new ConfirmDialog(getContext(), getString(R.string.arrival_confirmation) + minutes + getString(R.string.minutes_with_question_mark), (d, w) -> {
				if (!isServiceBound()) {
					return;
				}

				setInProgress(true);
				try {
					if (mode == 2) {
						serviceBinder.acceptOrder(order.getId(), minutes);
					} else {
						serviceBinder.acceptActiveOrder(minutes);
					}
				} catch (RemoteException e) {
					setInProgress(false);
					e.printStackTrace();
				}
			});
		}
	}

	/**
	 * Wired to the pre-order accept button. It accepts by order id through acceptWithLastMinutes,
	 * with no minutes chosen on this screen. inProgress is set only after the call returns.
	 */
	public void acceptOrder() {
		if (order == null || inProgress) {
			return;
		}
		if (!isServiceBound()) {
			return;
		}

		if (!confirmTime) {
			try {
				this.serviceBinder.acceptWithLastMinutes(order.getId());
				setInProgress(true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			new ConfirmDialog(getContext(), getString(R.string.take_order_confirm), (d, w) -> {
				if (!isServiceBound()) {
					return;
				}

				try {
					this.serviceBinder.acceptWithLastMinutes(order.getId());
					setInProgress(true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			});
		}
	}

	/**
	 * Wired to the confirm button that is shown in mode 4.
	 */
	public void confirmPreOrder() {
		if (order == null || inProgress) {
			return;
		}
		if (!isServiceBound()) {
			return;
		}
		try {
			this.serviceBinder.confirmPreOrder(order.getId());
			setInProgress(true);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * confirmReject defaults to true, so rejecting asks first unless the preference turns the
	 * dialog off.
	 */
	public void rejectOrder() {
		if (confirmReject) {
			new ConfirmDialog(getContext(), R.string.confirm_cancel_order, (dialog, which) -> closeScreen());
		} else {
			closeScreen();
		}
	}

	/**
	 * Passes the service's last location and the order's coordinates to NavigatorHelper. A
	 * RemoteException shows a toast instead.
	 */
	public void startNavigator() {
		if (order != null && isServiceBound()) {
			try {
				NavigatorHelper.start(requireActivity(), serviceBinder.getLastLocation(), order.getCoordinates());
			} catch (RemoteException e) {
				Toast.makeText(getContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Navigate back from current screen to previous one
	 */
	void navigateBack() {
		try {
			// A failure to leave the screen is logged, not thrown. Only this screen is popped: once
			// it is gone (a declined order comes back cancelled), nothing more is.
			navController.popBackStack(R.id.orderAskFragment, true);
		} catch (IllegalStateException e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Ignores updates for another id, and all updates while no order is shown. The order of the
	 * checks decides the outcome. A null status only re-enables the controls. Outside mode 2 a
	 * pending status opens the order screen once. In mode 2 an accepted status pops this screen. A
	 * cancelled status shows a toast and pops. Any other status re-enables the controls.
	 */
	protected void onOrderUpdated(Order order) {
		if (this.order == null || order == null || !order.getId().equals(this.order.getId())) {
			return;
		}

		if (order.getStatus() == null) {
			setInProgress(false);
			return;
		}

		if (mode != 2 && OrderValidator.isPending(order.getStatus()) && !navigatedToOrder) {
			navigatedToOrder = true;
			Bundle args = new Bundle();
			// OrderFragment reads this orderId argument in onCreate.
			args.putInt("orderId", order.getId());
			try {
				// If navigation throws IllegalStateException the flag stays set, so later updates
				// do not try again.
				navController.navigate(R.id.orderFragment, args, NavOptionsHelper.optionsFor(navController));
			} catch (IllegalStateException e) {
				return;
			}
			return;
		}

		if (mode == 2 && OrderValidator.isAccepted(order.getStatus())) {
			navigateBack();
			return;
		}

		if (OrderValidator.isCancelled(order.getStatus())) {
			try {
				Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			navigateBack();
			return;
		}

		setInProgress(false);
	}

	/**
	 * Mode 3 shows only the pre-order accept button, mode 4 only the confirm button, and every
	 * other mode the container of time buttons.
	 */
	public void updateButtonVisibility() {
		if (view == null) return;

		Button preorderAccept = view.findViewById(R.id.acceptPreOrderButton);
		Button preorderConfirm = view.findViewById(R.id.acceptPreOrderConfirmButton);
		View orderAskTimeButtons = view.findViewById(R.id.orderAskTimeButtonsContainer);

		if (mode == 3) {
			// pre-order
			preorderConfirm.setVisibility(View.GONE);
			preorderAccept.setVisibility(View.VISIBLE);
			orderAskTimeButtons.setVisibility(View.GONE);
		} else if (mode == 4) {
			preorderConfirm.setVisibility(View.VISIBLE);
			preorderAccept.setVisibility(View.GONE);
			orderAskTimeButtons.setVisibility(View.GONE);
		} else {
			preorderConfirm.setVisibility(View.GONE);
			preorderAccept.setVisibility(View.GONE);
			orderAskTimeButtons.setVisibility(View.VISIBLE);
		}
	}

	protected void setInProgress(boolean inProgress) {
		// true disables every control, false enables them. The flag is stored even before a view
		// exists. The navigator button is never touched.
		this.inProgress = inProgress;
		if (view == null) {
			return;
		}
		for (int i = 0; i < timeButtons.size(); i++) {
			TextView but = timeButtons.get(i);
			if (but != null) {
				but.setEnabled(!inProgress);
			}
		}

		Button button = view.findViewById(R.id.rejectButton);
		if (button != null) {
			button.setEnabled(!inProgress);
		}

		button = view.findViewById(R.id.acceptPreOrderButton);
		if (button != null) {
			button.setEnabled(!inProgress);
		}

		button = view.findViewById(R.id.acceptPreOrderConfirmButton);
		if (button != null) {
			button.setEnabled(!inProgress);
		}
	}

	/**
	 * Colours the priority strip and labels the time buttons from the orderTimeChoose preference,
	 * a comma-separated list. For example, "5,10,15" labels the first three buttons 5, 10 and 15.
	 * The other buttons keep their layout text, and extra values are ignored.
	 */
	protected void bindOrderInfo(Order order) {
		if (view == null || order == null) {
			return;
		}

		SharedPreferences prefs = App.getPreferences(requireContext());

		LinearLayout priorityLevel = view.findViewById(R.id.priorityLevel);
		// A pre-order's level (RO) comes without a colour: no strip for it.
		if (order.getPriority() != null && order.getPriority().getBgColor() != null) {
			priorityLevel.setBackgroundColor(Color.parseColor(order.getPriority().getBgColor()));
			priorityLevel.setVisibility(View.VISIBLE);
		} else {
			priorityLevel.setVisibility(View.GONE);
		}

		String chooseMinutes = prefs.getString("orderTimeChoose", "");
		if (!StringUtils.isEmpty(chooseMinutes)) {
			String[] minutes = chooseMinutes.split(",");
			for (int i = 0; i < this.timeButtons.size(); i++) {
				TextView but = timeButtons.get(i);
				if (but != null) {
					if (minutes.length <= i) {
						break;
					}
					// Each entry is parsed and written back, so "05" shows as 5.
					but.setText(String.format(Locale.getDefault(), "%d", Integer.valueOf(minutes[i])));
				}
			}
		}

		// An order that has its own timer shows that timer's text. onResume then skips the local
		// countdown.
		if (order.hasTimer()) {
			TextView timer = view.findViewById(R.id.orderAskTimer);
			timer.setText(order.getTimerText());
		}
	}

	/**
	 * The timer is stopped before popping, so no further tick can run onOrderTimeout again.
	 */
	protected void onOrderTimeout() {
		timeoutTimer.stop();
		navigateBack();
	}

	/**
	 * Shows the straight-line distance from the service's last location to the order, in km with
	 * two decimals. For example, 2345 m shows "2.35km". A null last location throws
	 * NullPointerException, which is caught and hides the field along with any RemoteException.
	 * This is called from onServiceConnected.
	 */
	protected void updateDistance() {
		if (view == null) {
			return;
		}
		TextView distance = view.findViewById(R.id.orderAskDistance);
		if (order == null || !order.hasCoordinates() || !order.getCoordinates().isValid()) {
			distance.setVisibility(View.GONE);
			return;
		}
		try {
			Location point = serviceBinder.getLastLocation();
			// The Location only holds the order's coordinates for distanceTo, so its provider is
			// left empty.
			Location orderLocation = new Location("");
			orderLocation.setLatitude(order.getCoordinates().getLatitude());
			orderLocation.setLongitude(order.getCoordinates().getLongitude());
			distance.setText(String.format(Locale.US, "%.2fkm", point.distanceTo(orderLocation) / 1000.0));
		} catch (NullPointerException | RemoteException e) {
			distance.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onBackPressed() {
		// In mode 3 this returns false and leaves back handling to the caller. In other modes it
		// asks to cancel the order and consumes the press.
		if (mode == 3) { // pre-order
			return false;
		}
		confirmCancelOrder();
		return true;
	}

	@Override
	public void onTimerTick() {
		// left counts down to the deadline. It is shown while a view exists, and at zero or below
		// the screen closes.
		long now = System.currentTimeMillis();
		long left = timeoutTimestamp - now;

		if (view != null) {
			((TextView) view.findViewById(R.id.orderAskTimer)).setText(
					StringUtils.formatDuration(left, false, true, true));
		}

		if (left <= 0) {
			Logger.debug(TAG, "Timeout order #" + order.getId() + " reached: " + (left / 1000) + " sec = " + timeoutTimestamp + " vs " + now);
			onOrderTimeout();
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		handler = new Handler(requireContext().getMainLooper());
		createServiceListener();
		super.onCreate(savedInstanceState);

		this.confirmTime = prefs.getBoolean("cfrmTime", false);
		this.confirmReject = prefs.getBoolean("cfrmReject", true);

		// The preference holds seconds as a string, default "15". For example, "15" gives a
		// deadline 15000 ms from now.
		String timeout = prefs.getString("timeselect_timeout", "15");
		Objects.requireNonNull(timeout);
		int timeoutSeconds = Integer.parseInt(timeout);
		timeoutTimestamp = System.currentTimeMillis() + Math.round(timeoutSeconds * 1000);

		// The view is still null here, so this tick only checks the deadline.
		onTimerTick(); // initial set

		// Arguments must be present. A missing mode reads as 0.
		mode = getArguments().getInt(ARG_MODE);

		long stamp = getArguments().getLong(ARG_TIMEOUT_TIMESTAMP, -1);
		// A deadline passed in arguments, else the one saved before the screen was made again,
		// replaces the one just computed, so the countdown keeps its original end.
		if (stamp <= 0 && savedInstanceState != null) {
			stamp = savedInstanceState.getLong(ARG_TIMEOUT_TIMESTAMP, -1);
		}
		if (stamp > 0) {
			timeoutTimestamp = stamp;
		}

		// With no order the screen is popped at once, and onResume pops it again if it is still
		// shown.
		order = getArguments().getParcelable(ARG_ORDER);
		if (order == null) {
			Toast.makeText(requireContext(), "Order to show is not specified", Toast.LENGTH_SHORT).show();
			navigateBack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_order_ask, container, false);

		// Each layout variant may hold an orderDetails or an orderAskDetails container. The child
		// found under its tag is reused after recreation, so no second copy is added.
		if (view.findViewById(R.id.orderDetails) != null) {
			orderDetailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment");
			if (orderDetailsFragment == null) {
				orderDetailsFragment = OrderDetailsFragment.newInstance(order);
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.orderDetails, orderDetailsFragment, "OrderDetailsFragment");
				transaction.commit();
			}
		}

		// The buttons are kept in a fixed order: button i takes the i-th preference value in
		// bindOrderInfo.
		timeButtons = new ArrayList<Button>() {{
			add(view.findViewById(R.id.timeButton1));
			add(view.findViewById(R.id.timeButton2));
			add(view.findViewById(R.id.timeButton3));
			add(view.findViewById(R.id.timeButton4));
			add(view.findViewById(R.id.timeButton5));
			add(view.findViewById(R.id.timeButton6));
		}};
		for (Button but: timeButtons) {
			but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTimeButtonClick(v);
				}
			});
		}

		setInProgress(false);

		Button startButton = view.findViewById(R.id.startNavigatorButton);
		startButton.setOnClickListener(v -> startNavigator());

		Button button = view.findViewById(R.id.acceptPreOrderButton);
		if (button != null) {
			button.setOnClickListener(v -> acceptOrder());
		}

		button = view.findViewById(R.id.rejectButton);
		if (button != null) {
			button.setOnClickListener(v -> rejectOrder());
		}

		button = view.findViewById(R.id.acceptPreOrderConfirmButton);
		if (button != null) {
			button.setOnClickListener(v -> confirmPreOrder());
		}

		// A new waiting child gets 2 in landscape and 0 otherwise. The replace runs whether the
		// child was found or newly made.
		if (view.findViewById(R.id.orderAskDetails) != null) {
			orderDetailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment-waiting");
			if (orderDetailsFragment == null) {
				Resources r = getResources();
				Configuration c = r.getConfiguration();
				int orientation = c.orientation;
				orderDetailsFragment = OrderDetailsFragment.newWaitingInstance(order, orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 0);
			}
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.orderAskDetails, orderDetailsFragment, "OrderDetailsFragment-waiting");
			transaction.commit();
		}

		updateButtonVisibility();
		bindOrderInfo(order);

		return view;
	}

	@Override
	public void onPause() {
		// Without the navigation listener, destination changes while paused do not decline the
		// order.
		timeoutTimer.stop();
		navController.removeOnDestinationChangedListener(navigationListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.debug(TAG, "onResume: " + (order != null ? order.toString() : "null"));

		// Added on each resume to pair with its removal in onPause.
		navController.addOnDestinationChangedListener(navigationListener);

		if (order == null) {
			navigateBack();
			return;
		}

		if (OrderValidator.isClosed(order.getStatus())) {
			Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_SHORT).show();
			navigateBack();
			return;
		}

		// The local countdown runs only when the order carries no timer of its own.
		if (order != null && !order.hasTimer() && timeoutTimestamp > 0) {
			timeoutTimer.start(true);
		}

		// Pulls the latest order state to catch status changes made while the screen was paused.
		whenConnected(this::refreshOrder);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under the argument keys, but onCreate reads only the timestamp from saved state.
		// Mode and order come from the arguments.
		outState.putInt(ARG_MODE, mode);
		outState.putLong(ARG_TIMEOUT_TIMESTAMP, timeoutTimestamp);
		outState.putParcelable(ARG_ORDER, order);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onServiceDisconnecting() {
		super.onServiceDisconnecting();

		if (serviceBinder == null) {
			return;
		}
		try {
			serviceBinder.removeOrderListener(serviceListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onServiceConnected() {
		// Registers the listener, then calls takePendingOrder for the order's id, then shows the
		// distance. If registering throws, takePendingOrder is skipped.
		super.onServiceConnected();
		try {
			serviceBinder.addOrderListener(serviceListener);
			if (order != null && order.getId() != null) {
				serviceBinder.takePendingOrder(order.getId());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		updateDistance();
	}
}
