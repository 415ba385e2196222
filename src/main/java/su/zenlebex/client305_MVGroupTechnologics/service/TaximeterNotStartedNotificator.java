package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.Bundle;
import android.os.ResultReceiver;

import app.common.SoundPlayer;
import messaging.MessageSender;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * Asks the driver to start the taximeter (state 11 {showAskDialog}) when the car drives off with
 * the client while the trip is not started: the active order is at the client (status 3, 11 or 7)
 * and a fix comes at driving speed. It asks once per order, unless the driver turned the question
 * off (cfrmNotStartedTaximeter false), and takes the question back when the trip starts or the
 * order moves on.
 */
public class TaximeterNotStartedNotificator {
    /** 18 km/h, in m/s. */
    private static final double DRIVING_SPEED = 5.0;

    private final SkatService service;
    private final MessageSender broadcaster;
    private final SoundPlayer soundPlayer;
    private Integer askedOrderId;
    private boolean shown;

    public TaximeterNotStartedNotificator(SkatService service, MessageSender broadcaster, SoundPlayer soundPlayer) {
        this.service = service;
        this.broadcaster = broadcaster;
        this.soundPlayer = soundPlayer;
        broadcaster.requestMessage("SkatServiceState", 7, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle location) {
                onLocation(location.getDouble("speed"));
            }
        });
    }

    private void onLocation(double speed) {
        Order order = service.orderState == null ? null : service.orderState.order;
        Integer status = order == null ? null : order.getStatus();
        boolean atClient = status != null && (status == 3 || status == 11 || status == 7);
        if (!atClient) {
            if (shown)
                cancel();
            return;
        }
        if (speed < DRIVING_SPEED || order.getId().equals(askedOrderId)
                || !service.preferences.getBoolean("cfrmNotStartedTaximeter", true))
            return;
        askedOrderId = order.getId();
        shown = true;
        soundPlayer.play("sound:alert");
        send(true);
    }

    public void cancel() {
        shown = false;
        send(false);
    }

    private void send(boolean ask) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("showAskDialog", ask);
        broadcaster.send("SkatServiceState", 11, bundle, true);
    }
}
