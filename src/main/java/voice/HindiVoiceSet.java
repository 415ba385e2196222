/*
 * Gives VoiceSet the Hindi recordings of the digits, which it plays one by one to speak a number.
 */
package voice;

import android.content.Context;

import app.common.SoundPlayer;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The Hindi voice.
 */
public class HindiVoiceSet extends VoiceSet {
    public HindiVoiceSet(Context context, SoundPlayer soundPlayer) {
        // The array is indexed by digit value, so the recordings must stay in order from 0 to 9.
        super(soundPlayer, new int[]{
                R.raw.voice_hi_0, R.raw.voice_hi_1, R.raw.voice_hi_2, R.raw.voice_hi_3, R.raw.voice_hi_4,
                R.raw.voice_hi_5, R.raw.voice_hi_6, R.raw.voice_hi_7, R.raw.voice_hi_8, R.raw.voice_hi_9});
    }
}
