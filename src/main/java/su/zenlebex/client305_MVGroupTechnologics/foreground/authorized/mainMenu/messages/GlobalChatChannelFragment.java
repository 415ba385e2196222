package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenu.messages;

import androidx.fragment.app.Fragment;

/**
 * The chat with the operators. A destination of the status panel's navigation; empty until the screen
 * is written.
 */
public class GlobalChatChannelFragment extends Fragment {
}
