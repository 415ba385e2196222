/*
 * Shows a dialog with one text field; on send, the text is wrapped in an exception and recorded by
 * Crashlytics as a non-fatal report, while cancel only closes it.
 */
package errorreport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The driver describes a fault; the report goes to the app's crash reporter.
 */
public class ErrorReportDialog extends DialogFragment {
    /**
     * The tag that show() adds the fragment under.
     */
    public static final String TAG = "errorReport";

    public static void show(FragmentManager fragmentManager) {
        new ErrorReportDialog().show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText text = new EditText(requireContext());
        // With a fixed view id, the framework can save and restore the typed text when the dialog
        // is recreated.
        text.setId(R.id.errorReportText);
        text.setHint(R.string.error_report_hint);
        // The recorded message is the localized title, a colon and the typed text; an empty field
        // still sends the title followed by ": ".
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.error_report)
                .setView(text)
                .setPositiveButton(R.string.send, (dialog, which) -> FirebaseCrashlytics.getInstance()
                        .recordException(new Exception(getString(R.string.error_report) + ": " + text.getText())))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
