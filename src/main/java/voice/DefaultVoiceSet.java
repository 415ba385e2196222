package voice;

import android.content.Context;

import app.common.SoundPlayer;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The Russian voice, used for every language without its own set.
 */
public class DefaultVoiceSet extends VoiceSet {
    public DefaultVoiceSet(Context context, SoundPlayer soundPlayer) {
        super(soundPlayer, new int[]{
                R.raw.voice_ru_0, R.raw.voice_ru_1, R.raw.voice_ru_2, R.raw.voice_ru_3, R.raw.voice_ru_4,
                R.raw.voice_ru_5, R.raw.voice_ru_6, R.raw.voice_ru_7, R.raw.voice_ru_8, R.raw.voice_ru_9});
    }
}
