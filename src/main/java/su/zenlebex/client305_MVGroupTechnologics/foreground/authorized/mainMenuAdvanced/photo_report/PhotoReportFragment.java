package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenuAdvanced.photo_report;

import androidx.fragment.app.Fragment;

/**
 * The photo report. A destination of the status panel's navigation; empty until the screen
 * is written.
 */
public class PhotoReportFragment extends Fragment {
}
