package rentanex.ticker;

import android.os.Handler;
import android.os.Looper;

/**
 * Self-reposting Runnable on the handler's looper. Exceptions from onTick are printed and do not
 * break the loop.
 */
public abstract class PeriodicTask implements Runnable {
    private final Handler handler;

    private long lastTickNanos;
    private final long secondNanos = 1000000000;
    private long intervalMillis;
    private boolean started = false;
    private boolean stopped = false;
    private boolean catchUp;

    public abstract void onTick();

    public PeriodicTask(long intervalMillis) {
        this(true, intervalMillis);
    }

    public PeriodicTask(boolean catchUp, long intervalMillis) {
        this(catchUp, intervalMillis, Looper.getMainLooper());
    }

    public PeriodicTask(boolean catchUp, long intervalMillis, Looper looper) {
        this.intervalMillis = intervalMillis;
        this.catchUp = catchUp;
        handler = new Handler(looper);
    }

    /**
     * Does nothing while already started, apart from clearing stopped.
     */
    public void start(boolean fireImmediately) {
        stopped = false;
        if (!started) {
            if (fireImmediately) {
                run();
            } else {
                handler.postDelayed(this, intervalMillis);
            }
        }
    }

    /**
     * A callback already posted is removed, so a later start runs a single loop.
     */
    public void stop() {
        stopped = true;
        started = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        long delayMillis = intervalMillis;
        long currentNanos;
        if (stopped) {
            return;
        }
        if (!started) {
            lastTickNanos = System.nanoTime();
            started = true;
            try {
                onTick();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            currentNanos = System.nanoTime();
            long nanosElapsed = currentNanos - lastTickNanos;
            // Ticks are counted in whole seconds, whatever intervalMillis is. The remainder
            // carries over, shortening the next delay. For example, with 1.3 s elapsed and a 1000
            // ms interval: 1 tick, then a 700 ms delay; with a 500 ms interval, 0.5 s after a
            // tick: no tick, then a 500 ms delay.
            long ticksElapsed = nanosElapsed / secondNanos;
            lastTickNanos += ticksElapsed * secondNanos;
            delayMillis -= (currentNanos - lastTickNanos) / 1000000 % intervalMillis;

            // catchUp calls onTick once per elapsed second; otherwise onTick runs at most once per
            // run.
            if (catchUp) {
                for (long i = 0; i < ticksElapsed; i++) {
                    try {
                        onTick();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                if (ticksElapsed > 0) {
                    try {
                        onTick();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (!stopped) {
            handler.postDelayed(this, delayMillis);
        }
    }
}
