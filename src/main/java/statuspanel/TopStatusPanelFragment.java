package statuspanel;

import java.util.ArrayList;
import java.util.List;

import app.common.CurrencyFormat;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The status panel's top line: the connection, whether the driver is busy, the GPS state, the
 * pre-orders, the progress and the balance, each as the status panel last gave it.
 */
public class TopStatusPanelFragment extends StatusLineFragment {
    private static final int[] STATUS_TEXTS = {R.string.status_offline, R.string.status_connecting,
            R.string.status_online, R.string.status_backup_server};

    private Integer statusCode;
    private Boolean busy;
    private boolean systemBusy;
    private Boolean locationEnabled;
    private int satellitesUsed;
    private int satellitesInView;
    private int preOrders;
    private Integer progress;
    private Double balance;

    public TopStatusPanelFragment() {
        super(R.id.topStatusPanelText);
    }

    public static TopStatusPanelFragment newInstance() {
        return new TopStatusPanelFragment();
    }

    /** The connection: 0 lost, 1 connecting, 2 on the main server, 3 on the backup server. */
    public void setStatusCode(int code) {
        statusCode = code;
        show();
    }

    /** Busy by the driver's own choice, or made busy by the dispatcher. */
    public void setBusy(boolean busy, boolean systemBusy) {
        this.busy = busy;
        this.systemBusy = systemBusy;
        show();
    }

    /** Whether fixes come in, and the satellites used and in view. */
    public void setGpsState(boolean enabled, int used, int inView) {
        locationEnabled = enabled;
        satellitesUsed = used;
        satellitesInView = inView;
        show();
    }

    /** The count of the driver's pre-orders. */
    public void setPreOrderCount(int preOrders) {
        this.preOrders = preOrders;
        show();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        show();
    }

    public void setBalance(Double balance) {
        this.balance = balance;
        show();
    }

    @Override
    protected String line() {
        List<String> parts = new ArrayList<>();
        if (statusCode != null) {
            parts.add(getString(STATUS_TEXTS[Math.max(0, Math.min(statusCode, STATUS_TEXTS.length - 1))]));
        }
        if (busy != null) {
            parts.add(getString(systemBusy ? R.string.status_system_busy : busy ? R.string.status_busy : R.string.status_free));
        }
        if (locationEnabled != null) {
            parts.add(locationEnabled ? getString(R.string.status_gps, satellitesUsed, satellitesInView) : getString(R.string.status_no_gps));
        }
        if (preOrders > 0) {
            parts.add(getString(R.string.status_pre_orders, preOrders));
        }
        if (progress != null) {
            parts.add(getString(R.string.status_progress, progress));
        }
        if (balance != null) {
            parts.add(getString(R.string.status_balance, CurrencyFormat.formatAmount(requireContext(), balance, false)));
        }
        return String.join("  ", parts);
    }
}
