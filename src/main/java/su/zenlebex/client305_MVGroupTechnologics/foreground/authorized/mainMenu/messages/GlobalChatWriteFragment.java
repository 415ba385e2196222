package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenu.messages;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.ui.StringUtils;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.ServiceFragment;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;

/**
 * A message to write to the chat channel that the argument "chat.id" names (the operators' global
 * channel without it). Send hands it to the service as a reply to the channel ("chat.reply", as
 * the chat notification does) and goes back to the channel.
 */
public class GlobalChatWriteFragment extends ServiceFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_global_chat_write, container, false);
        EditText text = view.findViewById(R.id.chatMessageText);
        view.findViewById(R.id.chatSendButton).setOnClickListener(v -> send(text.getText().toString()));
        return view;
    }

    private void send(String text) {
        if (StringUtils.isBlank(text)) return;
        Intent reply = new Intent("chat.reply").setClass(requireContext(), SkatService.class)
                .putExtra("chat.id", getArguments() != null ? getArguments().getString("chat.id", "0") : "0");
        Bundle results = new Bundle();
        results.putCharSequence("chat.input.reply", text);
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("chat.input.reply").build()}, reply, results);
        requireContext().startService(reply);
        navController.popBackStack();
    }
}
