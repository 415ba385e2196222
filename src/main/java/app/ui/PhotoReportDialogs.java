/*
 * Asks the user in a yes/no dialog whether to make a photo report. On yes, it navigates the given
 * fragment's navigation controller to the photo report screen.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import su.zenlebex.client305_MVGroupTechnologics.R;

abstract public class PhotoReportDialogs {

    static public void showPhotoReportRequest(Fragment fragment, String message) {
        // A null fragment shows nothing. requireContext below still throws if the fragment is not
        // attached.
        if (fragment == null) {
            return;
        }
        Logger.log("PhotoReportDialogUtils", "Запрашиваем фотоотчет " + message);

        String yesNoMsg = fragment.requireContext().getString(R.string.make_photoreport);
        // A non-empty message goes on its own line above the standard question, so "Order closed"
        // becomes that line followed by the make-photo-report text.
        if (!StringUtils.isEmpty(message)) {
            yesNoMsg = message + "\n" + yesNoMsg;
        }
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.photoreport)
                .setMessage(yesNoMsg)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NavHostFragment
                                .findNavController(fragment)
                                .navigate(R.id.photoReportFragment);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
