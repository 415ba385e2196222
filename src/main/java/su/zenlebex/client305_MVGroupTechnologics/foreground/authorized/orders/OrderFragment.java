/*
 * Hosts one order's screen. It fetches the order from the service by id, or the current order when
 * the id is -1, picks a content fragment class from the order status, and shows it in
 * orderContainer as the primary navigation child. A child whose class still matches is re-bound
 * instead of being replaced. Service callbacks are posted to the main thread: an update for this
 * id refreshes the content, a cancellation navigates up, and a renumbering switches the id and
 * fetches again. The listener is added on connect and removed on disconnecting.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavDestination;

import app.ui.Logger;

import validation.OrderValidator;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.ServiceFragment;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatOrderCallback;

public class OrderFragment extends ServiceFragment {
	private static final String TAG = "OrderFragment";

	/**
	 * Read from the orderId argument, defaulting to 0. The value -1 selects the service's current
	 * order.
	 */
	Integer orderId;
	Order order = null;
	View fragmentView;
	SkatOrderCallback.Stub serviceListener;
	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		handler = new Handler(requireContext().getMainLooper());
		createServiceListener();
		Bundle b = getArguments();
		orderId = b.getInt("orderId", 0);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_order, container, false);
		fragmentView = v;
		// On first creation order is still null. A view made again while an order is held binds it
		// at once.
		if (this.order != null) {
			bindOrderFragment();
		}
		return v;
	}

	/**
	 * A null status counts as 0 and gives BlankOrderFragment. Status 4 gives the extended or
	 * standard fragment depending on isExtended. For example, 7 gives Active, 87 gives Review and
	 * 99 falls to Default.
	 */
	public static Class fragmentClassFor(Order order) {
		int status = 0;
		if (order.getStatus() != null) {
			status = order.getStatus();
		}
		switch (status) {
		case 0:
			return BlankOrderFragment.class;
		case 3:
		case 7:
		case 11:
			return ActiveOrderFragment.class;
		case 4:
			if (order.isExtended()) {
				return ExtendedOrderFragment.class;
			}
			return StandardOrderFragment.class;
		case 2:
		case 10:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 60:
			return StandardOrderFragment.class;
		case 87:
			return ReviewOrderFragment.class;
		default:
			return DefaultOrderFragment.class;
		}
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		try {
			// The listener is added before the fetch, so updates that follow the fetch reach this
			// screen.
			serviceBinder.addOrderListener(serviceListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		fetchOrder();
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

	public void createServiceListener() {
		serviceListener = new SkatOrderCallback.Stub() {
			@Override
			public void onOrderRenumbered(final int oldId, final int newId) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						OrderFragment.this.onOrderIdChanged(oldId, newId);
					}
				});
			}

			@Override
			public void onOrderUpdated(final Order c) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onOrderChanged(c);
					}
				});
			}
		};
	}

	/**
	 * Load order into ui by ID
	 */
	protected void fetchOrder() {
		if (serviceBinder == null) {
			return;
		}
		Logger.debug(TAG, "Fetching order #" + this.orderId);

		try {
			Order order;
			if (this.orderId == -1) {
				order = serviceBinder.getCurrentOrder();
			} else {
				order = serviceBinder.getOrderById(orderId);
			}

			showOrder(order);
		} catch (RemoteException e) {
			// ignore
		}
	}

	protected void onOrderChanged(Order order) {
		// The incoming order's id must be non-null. Integer.equals compares it with the current
		// orderId.
		if (order == null || !order.getId().equals(orderId)) {
			return;
		}
		if (OrderValidator.isCancelled(order.getStatus())) {
			// The service tells of a cancellation more than once: a notice that comes after the
			// order screens closed finds another screen shown and changes nothing.
			NavDestination current = navController.getCurrentDestination();
			if (current == null || current.getId() != R.id.orderFragment) {
				return;
			}
			// Navigates up before the toast. A null context, when the screen is detached, is
			// caught.
			navController.navigateUp();
			Context context = getContext();
			try {
				Toast.makeText(context, R.string.order_cancelled, Toast.LENGTH_LONG).show();
			} catch (NullPointerException e) {
				// ignore
			}
			return;
		}
		showOrder(order);
	}

	protected void onOrderIdChanged(int oldId, int newId) {
		// When the old id is this screen's, the new one becomes its orderId and the order is
		// fetched again.
		if (!this.orderId.equals(oldId)) {
			return;
		}
		setOrderId(newId);
	}

	protected void setOrderId(Integer orderId) {
		Logger.debug(TAG, "Order ID " + this.orderId + " -> " + orderId);
		this.orderId = orderId;
		fetchOrder();
	}

	/**
	 * Keeps the order even when it is null or cancelled, and fills orderId only while it is still
	 * null. A null or cancelled order shows a toast and navigates up. Any other order is bound.
	 */
	protected void showOrder(Order order) {
		this.order = order;
		if (orderId == null) {
			orderId = order != null ? order.getId() : null;
		}
		if (order == null || (order.getStatus() != null && OrderValidator.isCancelled(order.getStatus()))) {
			Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
			navController.navigateUp();
			return;
		}
		bindOrderFragment();
	}

	/**
	 * With no view yet, onCreateView binds later. An IllegalStateException, for example from
	 * committing after the state is saved, is swallowed.
	 */
	protected void bindOrderFragment() {
		if (fragmentView == null) {
			return;
		}
		Logger.debug(TAG, "Setting order #" + order.getId());

		try {
			LinearLayout priorityLevel = fragmentView.findViewById(R.id.priorityLevel);
			// A pre-order's level (RO) comes without a colour: no strip for it.
			if (this.order.getPriority() != null && this.order.getPriority().getBgColor() != null) {
				priorityLevel.setBackgroundColor(Color.parseColor(order.getPriority().getBgColor()));
				priorityLevel.setVisibility(View.VISIBLE);
			} else {
				priorityLevel.setVisibility(View.GONE);
			}

			OrderContentFragment cf = (OrderContentFragment) getChildFragmentManager().getPrimaryNavigationFragment();
			Class fragmentClass = fragmentClassFor(this.order);

			// A child already of the right class is re-bound. Otherwise
			// OrderContentFragment.create builds one, and a null result leaves the screen
			// unchanged.
			if (cf != null && fragmentClass.isInstance(cf)) {
				Logger.debug(TAG, "Updating current order fragment");
				cf.bind(this.order);
			} else {
				Logger.debug(TAG, "Creating new order fragment");
				cf = OrderContentFragment.create(fragmentClass, order);
				if (cf == null) {
					return;
				}

				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.orderContainer, cf);
				// Marking the child primary lets getPrimaryNavigationFragment find it on the next
				// bind.
				transaction.setPrimaryNavigationFragment(cf);
				transaction.commit();
			}
		} catch (IllegalStateException e) {
			// ignore
		}
	}
}
