package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

import storage.DatabaseHelper;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * The active order, stored with its active flag so that it comes back when the service starts
 * again, and its countdown: the seconds left to answer an offer, to arrive, or to wait for the
 * client. Each second the time left goes to the screens (sendCountdown); when it runs out the
 * service checks whether the paid wait begins (checkWaitMode, for status 11).
 */
public class OrderState {
    private final SkatService service;
    private final DatabaseHelper database;
    private final Handler handler = new Handler(Looper.getMainLooper());
    public Order order;
    public int errorCount;
    /** A time to arrive is set, and its countdown waits for the client to be told (status 10). */
    public boolean timerPending;
    /** The countdown ran out. */
    public boolean timerExpired;
    private int timeLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            synchronized (OrderState.this) {
                if (order == null)
                    return;
                timeLeft--;
                service.sendCountdown(Math.max(timeLeft, 0));
                if (timeLeft > 0) {
                    handler.postDelayed(this, 1000);
                    return;
                }
                timerExpired = true;
            }
            service.checkWaitMode();
        }
    };

    public OrderState(SkatService service, DatabaseHelper database) {
        this.service = service;
        this.database = database;
        order = database.orders.findActiveOrder();
    }

    public Integer getActiveOrderId() {
        return order != null ? order.getId() : null;
    }

    public synchronized void setOrder(Order order) {
        this.order = order;
        save();
    }

    /** The active order as the server changed it. */
    public synchronized void update(Order order) {
        this.order = order;
        save();
    }

    /** No order is active any more; its stored record loses the active flag. */
    public synchronized void clearOrder() {
        resetTimers();
        if (order != null) {
            order.setActive(false);
            database.orders.save(order.data);
        }
        order = null;
    }

    /** Stores the active order, flagged active. */
    public synchronized void save() {
        if (order != null) {
            order.setActive(true);
            database.orders.save(order.data);
        }
    }

    public synchronized void reset() {
        resetTimers();
        resetFlags();
    }

    public synchronized void setStatus(Integer status) {
        order.setStatus(status);
    }

    public synchronized void setConfirmed(boolean confirmed) {
        order.setConfirmed(confirmed);
    }

    public synchronized void setRegId(int regId) {
        order.setId(regId);
    }

    public synchronized void setRegistered(boolean registered) {
        order.setRegistered(registered);
    }

    public synchronized void setRate(Integer rateId) {
        order.setRateId(String.valueOf(rateId));
    }

    /** The seconds to arrive or to wait; the countdown starts with startWaitingTimer. */
    public synchronized void setWaitTime(int seconds) {
        timeLeft = seconds;
        timerPending = true;
    }

    /** The wait starts again with the given seconds; fromNow counts it from this moment. */
    public synchronized void restartWaitTime(int seconds, boolean fromNow) {
        timeLeft = seconds;
        if (fromNow && order != null)
            order.setOnTheWayTime(new Date());
    }

    public synchronized void setTimeLeft(int seconds) {
        timeLeft = seconds;
    }

    public synchronized void startTimer() {
        handler.removeCallbacks(tick);
        timerExpired = false;
        handler.postDelayed(tick, 1000);
    }

    public synchronized void startWaitingTimer() {
        timerPending = false;
        startTimer();
    }

    /** The driver is at the client: the wait counts from the first time this is marked. */
    public synchronized void markOnTheWay() {
        if (order != null && order.getOnTheWayTime() == null)
            order.setOnTheWayTime(new Date());
    }

    /** A new offer: its countdown goes to the screens at once. */
    public void notifyNewOrder() {
        service.sendCountdown(timeLeft);
    }

    public void notifyChanged() {
        save();
    }

    public synchronized void resetTimers() {
        handler.removeCallbacks(tick);
        timeLeft = 0;
    }

    public synchronized void resetFlags() {
        timerPending = false;
        timerExpired = false;
        errorCount = 0;
    }

    public void release() {
        handler.removeCallbacks(tick);
    }
}
