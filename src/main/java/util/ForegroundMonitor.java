/*
 * Counts are kept in static fields shared by the whole process. The first call to isForeground or
 * register hooks lifecycle callbacks onto the application, and from then on each activity start or
 * stop changes the count and calls the listeners from inside that callback. unregister only drops
 * a listener and leaves the callbacks in place.
 */
package util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the app's screen is in front: the activities started and not yet stopped are counted,
 * and each listener hears of every change.
 */
public class ForegroundMonitor {
    public interface Listener {
        void onForegroundChanged();
    }

    /**
     * A copy-on-write list lets a listener register or unregister while notifyListeners is walking
     * the list.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static Application application;
    private static int startedActivities;

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
            // Listeners hear every start and stop, even one that leaves the app in front, such as
            // a second screen opening; they must read isForeground themselves.
            notifyListeners();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The floor at zero covers a stop whose start was never counted, as when watch seeded
            // 0 while a screen was up: 0 - 1 stays 0 rather than -1.
            startedActivities = Math.max(0, startedActivities - 1);
            notifyListeners();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static boolean isForeground(Context context) {
        watch(context);
        return startedActivities > 0;
    }

    public static void register(Context context, Listener listener) {
        watch(context);
        listeners.add(listener);
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Counting starts at the first call. The screen that started the service is already in front
     * by then, so the process's importance gives the starting count.
     */
    private static synchronized void watch(Context context) {
        Application app = (Application) context.getApplicationContext();
        // The callbacks are already registered on this application, and registering them twice
        // would count each start and stop twice.
        if (app == application) {
            return;
        }
        application = app;
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // A service started from a visible screen seeds 1, and that screen's later stop brings the
        // count back to 0.
        startedActivities = info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? 1 : 0;
        // Registration comes after the seed, so a start seen by the callbacks adds to the seed and
        // does not get overwritten by it.
        app.registerActivityLifecycleCallbacks(callbacks);
    }

    private static void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onForegroundChanged();
        }
    }
}
