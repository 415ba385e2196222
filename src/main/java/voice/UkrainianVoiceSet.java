/*
 * Gives VoiceSet the Ukrainian recordings of the digits, which it plays one by one to speak a
 * number.
 */
package voice;

import android.content.Context;

import app.common.SoundPlayer;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The Ukrainian voice.
 */
public class UkrainianVoiceSet extends VoiceSet {
    public UkrainianVoiceSet(Context context, SoundPlayer soundPlayer) {
        // The array is indexed by digit value, so the recordings must stay in order from 0 to 9.
        super(soundPlayer, new int[]{
                R.raw.voice_uk_0, R.raw.voice_uk_1, R.raw.voice_uk_2, R.raw.voice_uk_3, R.raw.voice_uk_4,
                R.raw.voice_uk_5, R.raw.voice_uk_6, R.raw.voice_uk_7, R.raw.voice_uk_8, R.raw.voice_uk_9});
    }
}
