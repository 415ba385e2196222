package app.ui;

import java.util.Date;

/**
 * Times to and from the server. The server's clock is taken to be the device's, so its
 * milliseconds are the device's.
 */
public class DateUtils {
    public static Long fromServerMillis(long millis) {
        return millis;
    }

    public static long toServerMillis(Long millis) {
        return millis;
    }

    public static Date now() {
        return new Date();
    }
}
