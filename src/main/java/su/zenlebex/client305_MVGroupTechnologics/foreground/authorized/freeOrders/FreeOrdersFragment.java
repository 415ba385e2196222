/*
 * Shows the free orders the service pushes to the listener. The listener is added when the screen
 * gets the binder and removed before the screen loses it. Each push is posted to the main thread,
 * where it replaces both the kept list and the adapter's rows.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.freeOrders;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.ServiceFragment;
import su.zenlebex.client305_MVGroupTechnologics.model.FreeOrder;
import su.zenlebex.client305_MVGroupTechnologics.service.FreeOrdersCallback;

import ui.freeorder.FreeOrderAdapter;

/**
 * The free orders as the dispatcher last sent them (NFORDS), one row each in the free-order list.
 */
public class FreeOrdersFragment extends ServiceFragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FreeOrderAdapter adapter;
    /**
     * Null until the first push; kept so that a rebuilt view starts with the last list.
     */
    private List<FreeOrder> orders;

    private final FreeOrdersCallback.Stub listener = new FreeOrdersCallback.Stub() {
        @Override
        public void onFreeOrders(List<FreeOrder> list) {
            handler.post(() -> {
                // Set in the same main-thread step as the adapter, so the two always match.
                orders = list;
                adapter.setOrders(list);
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_free_orders, container, false);
        ListView list = view.findViewById(R.id.freeOrdersList);
        list.setEmptyView(view.findViewById(R.id.freeOrdersEmpty));
        adapter = new FreeOrderAdapter(requireContext());
        adapter.setOrders(orders);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    protected void onServiceConnected() {
        try {
            serviceBinder.addFreeOrdersListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnecting() {
        try {
            // Runs before setService replaces the binder, so this is the binder the listener was
            // added to.
            serviceBinder.removeFreeOrdersListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
