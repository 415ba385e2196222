/*
 * Gives VoiceSet the Karakalpak recordings of the digits, which it plays one by one to speak a
 * number.
 */
package voice;

import android.content.Context;

import app.common.SoundPlayer;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The Karakalpak voice (recorded with the Kazakh one).
 */
public class KarakalpakVoiceSet extends VoiceSet {
    public KarakalpakVoiceSet(Context context, SoundPlayer soundPlayer) {
        // The array is indexed by digit value, so the voice_kaa recordings must stay in order from
        // 0 to 9.
        super(soundPlayer, new int[]{
                R.raw.voice_kaa_0, R.raw.voice_kaa_1, R.raw.voice_kaa_2, R.raw.voice_kaa_3, R.raw.voice_kaa_4,
                R.raw.voice_kaa_5, R.raw.voice_kaa_6, R.raw.voice_kaa_7, R.raw.voice_kaa_8, R.raw.voice_kaa_9});
    }
}
