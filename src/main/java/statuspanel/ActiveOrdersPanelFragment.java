package statuspanel;

import androidx.fragment.app.Fragment;

/**
 * The status panel's place for the active orders. The panel gives it nothing to show: the counts
 * of the driver's orders go to the bottom panel.
 */
public class ActiveOrdersPanelFragment extends Fragment {
    public static ActiveOrdersPanelFragment newInstance() {
        return new ActiveOrdersPanelFragment();
    }
}
