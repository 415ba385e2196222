package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenu.messages;

import androidx.fragment.app.Fragment;

/**
 * Writing to the operators' chat; empty until the screen is written.
 */
public class GlobalChatWriteFragment extends Fragment {
}
