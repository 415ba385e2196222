package support;

import android.content.Context;
import android.util.Log;

/**
 * Watches the service's process for a crash: an exception that no thread catches is written to
 * the app's log under the service's name, then handed on to the handler that was there before.
 */
public class ServiceWatcher {
    private static boolean registered;

    public static synchronized void register(Context context) {
        if (registered) {
            return;
        }
        registered = true;
        final String name = context.getClass().getSimpleName();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e(name, "Crash in thread " + thread.getName(), error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
