package topics;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push topics by kind and value: kind "city" and value "12" is the topic "city_12".
 */
public class TopicManager {
    public static void subscribe(String kind, String value) {
        FirebaseMessaging.getInstance().subscribeToTopic(kind + "_" + value);
    }

    public static void unsubscribe(String kind, String value) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(kind + "_" + value);
    }
}
