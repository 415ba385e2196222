/*
 * Thin wrappers over android.util.Log. Several names share a level: log, info and notice write at
 * info, and warn and warning at warning.
 */
package app.ui;

import android.util.Log;

/**
 * The app's log: each call writes one line to Android's log under the given tag.
 */
public class Logger {
    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void notice(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void exception(String tag, Exception e) {
        // Passing the exception as the third argument adds its stack trace; a null getMessage is
        // logged as "null".
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
