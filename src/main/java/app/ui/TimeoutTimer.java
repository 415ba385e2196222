package app.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its listener once a second on the main thread while it runs.
 */
public class TimeoutTimer {
    public interface Listener {
        void onTimerTick();
    }

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            listener.onTimerTick();
            // The listener may have stopped the timer.
            if (running) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public TimeoutTimer(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts ticking: the first tick comes at once when immediately is set, else a second later.
     * A tick still pending from an earlier start is dropped.
     */
    public void start(boolean immediately) {
        handler.removeCallbacks(tick);
        running = true;
        handler.postDelayed(tick, immediately ? 0 : 1000);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
