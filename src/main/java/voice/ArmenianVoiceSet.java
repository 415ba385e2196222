/*
 * Gives VoiceSet the Armenian recordings of the digits, which it plays one by one to speak a
 * number.
 */
package voice;

import android.content.Context;

import app.common.SoundPlayer;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The Armenian voice.
 */
public class ArmenianVoiceSet extends VoiceSet {
    public ArmenianVoiceSet(Context context, SoundPlayer soundPlayer) {
        // The array is indexed by digit value, so the recordings must stay in order from 0 to 9.
        super(soundPlayer, new int[]{
                R.raw.voice_hy_0, R.raw.voice_hy_1, R.raw.voice_hy_2, R.raw.voice_hy_3, R.raw.voice_hy_4,
                R.raw.voice_hy_5, R.raw.voice_hy_6, R.raw.voice_hy_7, R.raw.voice_hy_8, R.raw.voice_hy_9});
    }
}
