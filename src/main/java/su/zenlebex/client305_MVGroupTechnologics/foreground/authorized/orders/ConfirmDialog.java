package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.orders;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Asks the user to confirm a step. It shows itself as it is made, and runs onYes when the user
 * says yes; no closes it and does nothing.
 */
public class ConfirmDialog extends AlertDialog {
    public ConfirmDialog(Context context, int message, OnClickListener onYes) {
        this(context, context.getString(message), onYes);
    }

    public ConfirmDialog(Context context, String message, OnClickListener onYes) {
        super(context);
        setMessage(message);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.yes), onYes);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.no), (OnClickListener) null);
        show();
    }
}
