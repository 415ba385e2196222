/*
 * The profile list travels as the fragment's string-array argument, so it survives recreation.
 * onCreateDialog parses each entry into a Profile and lists the names, and a tap passes that
 * profile's id to the bound service's setProfile through the parent ServiceFragment.
 */
package regions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.fragment.app.DialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.ServiceFragment;
import su.zenlebex.client305_MVGroupTechnologics.model.Profile;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatServiceBinder;

/**
 * The driver picks a work profile from the service's list (each a profile's JSON, nearest first);
 * the choice goes to the service, which asks the server for it.
 */
public class RegionSelectDialog extends DialogFragment {
    private static final String PROFILES = "profiles";

    /**
     * The list goes into the arguments rather than a field, because the framework recreates
     * fragments from their arguments.
     */
    public static RegionSelectDialog newInstance(ArrayList<String> profiles) {
        RegionSelectDialog dialog = new RegionSelectDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(PROFILES, profiles);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list must have been set by newInstance; without it, list.size() throws.
        ArrayList<String> list = requireArguments().getStringArrayList(PROFILES);
        Profile[] profiles = new Profile[list.size()];
        String[] names = new String[list.size()];
        for (int i = 0; i < profiles.length; i++) {
            try {
                profiles[i] = new Profile(new JSONObject(list.get(i)));
            } catch (JSONException e) {
                // An entry that is not valid JSON still gets a row built from an empty object, so
                // the indexes in names and profiles stay aligned with the list.
                profiles[i] = new Profile(new JSONObject());
            }
            names[i] = profiles[i].getName();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.choose_profile)
                .setItems(names, (dialog, which) -> choose(profiles[which]))
                .create();
    }

    private void choose(Profile profile) {
        // The dialog must be shown as a child of a ServiceFragment; when its service is not bound,
        // the choice is dropped.
        SkatServiceBinder service = ((ServiceFragment) requireParentFragment()).getService();
        if (service == null) {
            return;
        }
        try {
            service.setProfile(profile.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
