/*
 * Gives VoiceSet the Georgian recordings of the digits, which it plays one by one to speak a
 * number.
 */
package voice;

import android.content.Context;

import app.common.SoundPlayer;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The Georgian voice.
 */
public class GeorgianVoiceSet extends VoiceSet {
    public GeorgianVoiceSet(Context context, SoundPlayer soundPlayer) {
        // The array is indexed by digit value, so the recordings must stay in order from 0 to 9.
        super(soundPlayer, new int[]{
                R.raw.voice_ka_0, R.raw.voice_ka_1, R.raw.voice_ka_2, R.raw.voice_ka_3, R.raw.voice_ka_4,
                R.raw.voice_ka_5, R.raw.voice_ka_6, R.raw.voice_ka_7, R.raw.voice_ka_8, R.raw.voice_ka_9});
    }
}
