/*
 * Checks the chat screen against a scripted server: incoming chat messages, notification replies,
 * delivery receipts and the driver's own messages. Setup starts the server, launches the app and
 * replaces the activity's navigation graph with the status panel graph, using the chat as its
 * start destination. It then connects the service by hand and waits for the login. open() shows a
 * channel by its "chat.id", write() types a message and sends it, and shown() turns the list rows
 * into "sender: text / status" lines for comparison.
 */
package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenu.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.AppUnderTest;
import su.zenlebex.client305_MVGroupTechnologics.R;

public class GlobalChatChannelFragmentTest extends AppUnderTest {
    /**
     * This JSON fragment is spliced into server messages; it names channel 77 in the "order"
     * group.
     */
    private static final String ORDER_CHANNEL = "\"channel\":{\"id\":\"77\",\"group\":\"order\"}";
    /**
     * The driver is the sender Ivan with id 9; the same object appears in subscription and
     * delivery messages.
     */
    private static final String DRIVER = "\"sender\":{\"id\":\"9\",\"name\":\"Ivan\",\"group\":\"driver\"}";
    private NavController navigation;

    public GlobalChatChannelFragmentTest() {
        super(Duration.ZERO);
    }

    @Before
    public void start() throws Exception {
        startServer();
        configure();
        launch();
        // the status panel's screens in the activity's navigation host, the chat first
        navigation = ((NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment)).getNavController();
        NavGraph graph = navigation.getNavInflater().inflate(R.xml.status_panel_graph);
        // With the chat as the start destination, the chat opens directly, without the panel
        // around it.
        graph.setStartDestination(R.id.globalChatChannelFragment);
        navigation.setGraph(graph);
        activity.connectService();
        idle();
        // The tests begin only after the service has logged in to the server.
        server.await("$LGN;driver;secret;");
    }

    private void open(String channelId) {
        Bundle arguments = new Bundle();
        arguments.putString("chat.id", channelId);
        navigation.navigate(R.id.globalChatChannelFragment, arguments);
        idle();
    }

    /** The chat screen's lines, "sender: text / status" (the time left out). */
    private List<String> shown() {
        ListView list = activity.findViewById(R.id.chatMessages);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            lines.add(((String) list.getItemAtPosition(i)).replaceAll("\n.*  ", " / ").replaceAll(" / $", ""));
        return lines;
    }

    private void write(String text) {
        tap(R.id.chatWriteButton);
        ((EditText) activity.findViewById(R.id.chatMessageText)).setText(text);
        tap(R.id.chatSendButton);
    }

    @Test
    public void theDispatchersMessageIsNotifiedAnsweredFromTheNotificationAcknowledgedAndShown() throws Exception {
        server.send("CHATSUBSCR;{" + ORDER_CHANNEL + "," + DRIVER + "}");
        server.send("CHATMSG;{" + ORDER_CHANNEL + ",\"message\":{\"id\":\"m1\",\"timestamp\":1700000000,\"text\":\"Where are you?\"},"
                + "\"sender\":{\"id\":\"5\",\"name\":\"Dispatcher\",\"group\":\"operator\"}}");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat notification is posted under the tag "chat" with the id "77".hashCode().
        waitFor(() -> shadowOf(notifications).getNotification("chat", "77".hashCode()) != null);
        Notification notification = shadowOf(notifications).getNotification("chat", "77".hashCode());
        assertEquals("Dispatcher: Where are you?", notification.extras.getString(Notification.EXTRA_TEXT));
        open("77");
        assertEquals(List.of("Dispatcher: Where are you? / sent"), shown());

        Notification.Action reply = notification.actions[0];
        Intent answer = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("chat.input.reply", "Five minutes");
        // The reply text is attached under the RemoteInput key "chat.input.reply", as if it had
        // been typed into the notification.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, text);
        reply.actionIntent.send(app, 0, answer);
        idle();
        String receipt = server.await("$;CHATRCV-");
        // The receipt request for the incoming message goes out before the reply.
        assertTrue(receipt, receipt.contains("\"message\":{\"id\":\"m1\""));
        String sent = server.await("$;");
        assertTrue(sent, sent.contains(";CHATSEND;") && sent.contains("\"text\":\"Five minutes\""));
        assertNull(shadowOf(notifications).getNotification("chat", "77".hashCode()));
        // Field 1 of the receipt request is its request id; echoing it back with CHATRCV;ok marks
        // the message as delivered.
        server.send(";" + receipt.split(";")[1] + ";CHATRCV;ok");
        waitFor(() -> shown().get(0).equals("Dispatcher: Where are you? / delivered"));
    }

    @Test
    public void theDriversMessagesGoOutByTheirChannelAndShowTheirStatus() throws Exception {
        write("On my way");
        // Without any open channel, the message goes out as a plain SMS to 0 and is shown as
        // delivered.
        server.await("$SMS;0;On my way");
        waitFor(() -> shown().equals(List.of("On my way / delivered")));

        server.send("CHATHISTORY;order;77;[{\"message\":{\"id\":\"h1\",\"timestamp\":1700000150,\"text\":\"Hello\"},"
                + "\"sender\":{\"id\":\"3\",\"name\":\"Anna\",\"group\":\"client\"}}]");
        // The history stores channel 77 in the database, and the channel has to be there before
        // the chat can open it.
        waitFor(() -> DatabaseHelper.getInstance(app).channels.find("77") != null);
        open("77");
        waitFor(() -> shown().equals(List.of("Anna: Hello")));
        // queued until the channel is subscribed
        write("Coming");
        // Channel 77 is not subscribed yet, so writing sends CHATINIT, and the message waits until
        // CHATSUBSCR arrives.
        server.await("$;;CHATINIT;{" + ORDER_CHANNEL + "}");
        server.send("CHATSUBSCR;{" + ORDER_CHANNEL + "," + DRIVER + "}");
        String sent = server.await("$;");
        assertTrue(sent, sent.contains(";CHATSEND;") && sent.contains("\"text\":\"Coming\""));
        waitFor(() -> shown().size() == 2);
        // The server gives "Coming" the timestamp 1700000100, earlier than 1700000150 for "Hello",
        // so it moves to the top of the list.
        server.send(";" + sent.split(";")[1] + ";CHATSEND;{\"message\":{\"id\":\"s1\",\"timestamp\":1700000100,\"text\":\"Coming\"}}");
        waitFor(() -> shown().get(0).equals("Ivan: Coming / sent"));
        server.send("CHATDELIVERED;{" + ORDER_CHANNEL + ",\"message\":{\"id\":\"s1\"}," + DRIVER + "}");
        waitFor(() -> shown().get(0).equals("Ivan: Coming / delivered"));

        write("Where?");
        sent = server.await("$;");
        assertTrue(sent, sent.contains(";CHATSEND;") && sent.contains("\"text\":\"Where?\""));
        server.send(";" + sent.split(";")[1] + ";CHATSEND;{\"message\":{\"id\":\"s2\",\"timestamp\":1700000200,\"text\":\"Where?\"}}");
        // A send failure of type ChannelDoesNotExist marks s2 as "not delivered", and its
        // timestamp of 1700000200 puts it last.
        server.send("CHATSENDFAIL;{" + ORDER_CHANNEL + ",\"message\":{\"id\":\"s2\"},\"error\":{\"type\":\"ChannelDoesNotExist\"}}");
        waitFor(() -> shown().equals(List.of("Ivan: Coming / delivered", "Anna: Hello", "Ivan: Where? / not delivered")));
        // the channel is gone on the server: the next message asks for it again
        write("Hello?");
        server.await("$;;CHATINIT;");
    }

    @Test
    public void anOperatorsSmsIsAcknowledgedAndShownAndTheTemplatesKept() throws Exception {
        server.send("SMS;0;(Anna) Take the airport queue");
        // The app acknowledges an operator SMS with $SMSOK.
        server.await("$SMSOK");
        // The parenthesised name is dropped, and the message is shown as coming from "Operator".
        waitFor(() -> shown().equals(List.of("Operator: Take the airport queue / sent")));
        server.send("SMSTMPLTS;On my way;Five minutes");
        // The templates arrive as semicolon-separated fields and are kept in order on the host.
        waitFor(() -> host.get().smsTemplates.equals(List.of("On my way", "Five minutes")));
    }
}
