package su.zenlebex.client305_MVGroupTechnologics.push;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import app.ui.Logger;
import app.ui.StringUtils;
import su.zenlebex.client305_MVGroupTechnologics.App;
import topics.TopicManager;

/**
 * The app's push messages (Firebase Cloud Messaging): its token for the dispatch server, and the
 * topics of where the driver is.
 */
public class FCMessagingService {
    /**
     * Gives the push token to the dispatch server. The messaging stand-in has none to give, as no
     * push server is reached, so nothing is sent.
     */
    public static void sendToken() {
        String token = FirebaseMessaging.getInstance().getToken();
        if (token == null) {
            Logger.info("FCMessagingService", "No push token to send");
        }
    }

    /**
     * Sends the token that could not be sent before, when the app starts.
     */
    public static void sendPendingToken() {
        sendToken();
    }

    /**
     * Subscribes to the topic of the driver's country and region, which the service stores as
     * "location_address" ("DE, Bavaria, Munich").
     */
    public static void updateSubscriptions() {
        SharedPreferences preferences = App.getDefaultPreferences();
        String address = preferences.getString("location_address", "");
        if (!StringUtils.isEmpty(address)) {
            TopicManager.subscribe("location", address);
        }
    }
}
