package notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.util.List;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMessage;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatService;

/**
 * A chat channel's unread messages as one notification (tag "chat"), with a reply typed into it
 * that goes to the service as "chat.reply" (extras "chat.id", and the text as "chat.input.reply").
 */
public class ChatNotifier {
    public static final String TAG = "chat";

    /**
     * Shows the messages, the newest last; without any, the notification goes. The order's JSON,
     * for an order's channel, is not shown.
     */
    public static void show(Context context, ChatChannel channel, List messages, String orderJson) {
        if (messages == null || messages.isEmpty()) {
            dismiss(context, channel);
            return;
        }
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String last = null;
        for (Object item : messages) {
            ChatMessage message = (ChatMessage) item;
            last = message.getSenderName() + ": " + message.getText();
            style.addLine(last);
        }
        Intent reply = new Intent("chat.reply")
                .setClass(context, SkatService.class)
                .putExtra("chat.id", channel.getId());
        PendingIntent replyIntent = PendingIntent.getService(context, channel.getId().hashCode(), reply,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send,
                context.getString(R.string.reply), replyIntent)
                .addRemoteInput(new RemoteInput.Builder("chat.input.reply").build())
                .build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "IMPORTANT.CHAT_ORDER")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(last)
                .setStyle(style)
                .addAction(action);
        NotificationManagerCompat.from(context).notify(TAG, channel.getId().hashCode(), builder.build());
    }

    public static void dismiss(Context context, ChatChannel channel) {
        NotificationManagerCompat.from(context).cancel(TAG, channel.getId().hashCode());
    }
}
