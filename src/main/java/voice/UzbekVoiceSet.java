/*
 * Gives VoiceSet the Uzbek recordings of the digits, which it plays one by one to speak a number.
 */
package voice;

import android.content.Context;

import app.common.SoundPlayer;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The Uzbek voice.
 */
public class UzbekVoiceSet extends VoiceSet {
    public UzbekVoiceSet(Context context, SoundPlayer soundPlayer) {
        // The array is indexed by digit value, so the recordings must stay in order from 0 to 9.
        super(soundPlayer, new int[]{
                R.raw.voice_uz_0, R.raw.voice_uz_1, R.raw.voice_uz_2, R.raw.voice_uz_3, R.raw.voice_uz_4,
                R.raw.voice_uz_5, R.raw.voice_uz_6, R.raw.voice_uz_7, R.raw.voice_uz_8, R.raw.voice_uz_9});
    }
}
