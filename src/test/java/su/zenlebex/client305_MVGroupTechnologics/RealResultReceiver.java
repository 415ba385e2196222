package su.zenlebex.client305_MVGroupTechnologics;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Test helper: with this shadow a ResultReceiver runs its own code, so a result sent from another
 * thread reaches the receiver's handler as on a phone (Robolectric's shadow calls onReceiveResult
 * at once, on the sender's thread).
 */
@Implements(ResultReceiver.class)
public class RealResultReceiver {
}
