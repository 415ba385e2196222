package statuspanel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A line of the status panel: one text view with the given id, written again from the fragment's
 * state on each change and each time the view is made.
 */
abstract class StatusLineFragment extends Fragment {
    private final int textId;
    private TextView text;

    StatusLineFragment(int textId) {
        this.textId = textId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(inflater.getContext());
        text.setId(textId);
        show();
        return text;
    }

    @Override
    public void onDestroyView() {
        text = null;
        super.onDestroyView();
    }

    /** Writes the line, while there is a view. */
    protected void show() {
        if (text != null) {
            text.setText(line());
        }
    }

    /** The line that the state gives. */
    protected abstract String line();
}
