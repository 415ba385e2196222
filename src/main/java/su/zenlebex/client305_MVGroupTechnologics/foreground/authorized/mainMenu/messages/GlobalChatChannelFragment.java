package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenu.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import chat.ChatBroadcastListener;
import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.foreground.ServiceFragment;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMessage;

/**
 * A chat channel's messages, the newest last, each with its time and delivery status: the
 * operators' global channel, or the stored channel that the argument "chat.id" names. They are
 * read from storage, and again whenever the service tells of a message in the channel. The write
 * button opens GlobalChatWriteFragment for the channel.
 */
public class GlobalChatChannelFragment extends ServiceFragment {
    private ChatChannel channel;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_global_chat_channel, container, false);
        DatabaseHelper storage = DatabaseHelper.getInstance(requireContext());
        channel = storage.channels.find(getArguments() != null ? getArguments().getString("chat.id") : null);
        if (channel == null) {
            // stored, so that the service finds the channel a reply is written to
            channel = storage.channels.save(ChatChannel.globalChannel());
        }
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.chatMessages)).setAdapter(adapter);
        view.findViewById(R.id.chatWriteButton).setOnClickListener(v -> {
            Bundle arguments = new Bundle();
            arguments.putString("chat.id", channel.getId());
            navController.navigate(R.id.globalChatWriteFragment, arguments);
        });
        showMessages();
        return view;
    }

    @Override
    protected void onServiceConnected() {
        eventManager.subscribe(ChatBroadcastListener.EVENT, 2, (code, bundle) -> {
            if (getView() != null && channel.getId().equals(bundle.getString("chat.id"))) {
                showMessages();
            }
        });
    }

    private void showMessages() {
        String[] statuses = getResources().getStringArray(R.array.chat_delivery_statuses);
        adapter.clear();
        for (ChatMessage message : DatabaseHelper.getInstance(requireContext()).messages.getMessages(channel)) {
            String sender = message.getSenderName();
            adapter.add((sender.isEmpty() ? "" : sender + ": ") + message.getText() + "\n" + message.formatTimestamp()
                    + "  " + statuses[message.getDeliveryStatus()]);
        }
    }
}
