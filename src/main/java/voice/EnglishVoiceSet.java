/*
 * Gives VoiceSet the English recordings of the digits, which it plays one by one to speak a
 * number.
 */
package voice;

import android.content.Context;

import app.common.SoundPlayer;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The English voice.
 */
public class EnglishVoiceSet extends VoiceSet {
    public EnglishVoiceSet(Context context, SoundPlayer soundPlayer) {
        // The array is indexed by digit value, so the recordings must stay in order from 0 to 9.
        super(soundPlayer, new int[]{
                R.raw.voice_en_0, R.raw.voice_en_1, R.raw.voice_en_2, R.raw.voice_en_3, R.raw.voice_en_4,
                R.raw.voice_en_5, R.raw.voice_en_6, R.raw.voice_en_7, R.raw.voice_en_8, R.raw.voice_en_9});
    }
}
