package statuspanel;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Date;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * The order offered beside the current one (mode 2) and the time its answer is due, shown until
 * none waits any more.
 */
public class InAppNotificationsFragment extends Fragment {
    private Order order;
    private long deadline;
    private TextView text;

    public static InAppNotificationsFragment newInstance() {
        return new InAppNotificationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(inflater.getContext());
        text.setId(R.id.inAppNotificationsText);
        show();
        return text;
    }

    @Override
    public void onDestroyView() {
        text = null;
        super.onDestroyView();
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
        text.setVisibility(order == null ? View.GONE : View.VISIBLE);
        if (order != null) {
            text.setText(getString(R.string.order_offered_until, order.getId(),
                    DateFormat.getTimeFormat(requireContext()).format(new Date(deadline))));
        }
    }
}
