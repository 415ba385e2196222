/*
 * Filters the orders, either those the service reports or those in storage when the binder
 * arrives, into one of two pages and lists them by number. onServiceConnected adds the listener
 * and then shows the stored orders. Later reloads reach the listener on a binder thread and are
 * posted to the main thread before showOrders runs. showOrders rebuilds the adapter rows and the
 * shown list side by side, so a tapped row's position picks its order, and openOrder sends that
 * order to the order screen or the offer screen.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.assignedOrders;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.ui.NavOptionsHelper;
import app.ui.StringUtils;

import entities.OrderRecord;
import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.ServiceFragment;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.service.FreeOrdersCallback;

/**
 * The driver's own orders on two pages (the page argument): 0 the orders taken and not finished,
 * 1 the pre-orders. The stored orders show once the service is bound, and again each time the
 * service reloads them; a tap opens the order, or the offer screen for a pre-order still offered.
 */
public class AssignedOrdersFragment extends ServiceFragment {
    public static final String ARG_PAGE = "page";

    /**
     * Runs the service's callbacks on the main thread, where the adapter may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept parallel to the adapter's rows: shown.get(position) is the order of that row.
     */
    private final List<Order> shown = new ArrayList<>();
    /**
     * The whole last list, unfiltered, so switching page refilters it without a reload.
     */
    private List<Order> orders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private int page;

    private final FreeOrdersCallback.Stub listener = new FreeOrdersCallback.Stub() {
        @Override
        public void onOrdersLoaded(List<Order> list) {
            handler.post(() -> showOrders(list));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the screen opens on page 0.
        page = getArguments() != null ? getArguments().getInt(ARG_PAGE) : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assigned_orders, container, false);
        view.findViewById(R.id.assignedOrdersCurrentButton).setOnClickListener(v -> showPage(0));
        view.findViewById(R.id.assignedOrdersPreOrdersButton).setOnClickListener(v -> showPage(1));
        ListView list = view.findViewById(R.id.assignedOrdersList);
        list.setEmptyView(view.findViewById(R.id.assignedOrdersEmpty));
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, item, position, id) -> openOrder(shown.get(position)));
        // A view rebuilt on return from the back stack has a new, empty adapter, so the kept
        // orders are listed again.
        showOrders(orders);
        return view;
    }

    private void showPage(int page) {
        this.page = page;
        showOrders(orders);
    }

    /**
     * The page's orders, each as its number, a pre-order's time, and where from and where to.
     */
    private void showOrders(List<Order> list) {
        orders = list;
        shown.clear();
        adapter.clear();
        for (Order order : list) {
            boolean current = !order.isPreliminary() && order.isInProgress();
            boolean preOrder = order.isPreliminary() && !order.isFinished();
            // For example, a pre-order that is not finished shows only on page 1, an order that is
            // not preliminary and is in progress shows only on page 0, and a finished pre-order
            // shows on neither.
            if (page == 0 ? current : preOrder) {
                String time = preOrder && order.data.dateT != null ? StringUtils.formatDate(order.data.dateT) + " " : "";
                shown.add(order);
                adapter.add("#" + order.getId() + " " + time + order.getSpeechText(requireContext()));
            }
        }
    }

    private void openOrder(Order order) {
        Bundle args = new Bundle();
        if (order.isPreliminary() && order.isPending()) {
            // a pre-order still offered: the offer screen lets the driver take it
            args.putInt("mode", 3);
            args.putParcelable("order", order);
            navController.navigate(R.id.orderAskFragment, args, NavOptionsHelper.defaultOptions());
            return;
        }
        args.putInt("orderId", order.getId());
        navController.navigate(R.id.orderFragment, args, NavOptionsHelper.defaultOptions());
    }

    @Override
    protected void onServiceConnected() {
        try {
            // If the add fails, the stored orders below still show.
            serviceBinder.addFreeOrdersListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Read after the listener is added, so no reload falls between.
        List<Order> stored = new ArrayList<>();
        for (OrderRecord record : (List<OrderRecord>) DatabaseHelper.getInstance(requireContext()).orders.getAll()) {
            stored.add(new Order(record));
        }
        showOrders(stored);
    }

    @Override
    protected void onServiceDisconnecting() {
        try {
            // setService calls this before it replaces the binder, so the listener is removed from
            // the same binder it was added to.
            serviceBinder.removeFreeOrdersListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
