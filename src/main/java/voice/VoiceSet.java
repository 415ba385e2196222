package voice;

import java.util.ArrayList;
import java.util.List;

import app.common.SoundPlayer;

/**
 * A voice: the recorded words of one language, played through the SoundPlayer. Each language's
 * set gives the words for the digits 0 to 9, and numbers are spoken digit by digit.
 */
public abstract class VoiceSet {
    private final SoundPlayer soundPlayer;
    /** Raw resource ids of the words for 0 to 9. */
    private final int[] digits;

    protected VoiceSet(SoundPlayer soundPlayer, int[] digits) {
        this.soundPlayer = soundPlayer;
        this.digits = digits;
    }

    /**
     * Speaks the digits of the text in order, as one playlist. Other characters are skipped.
     */
    public void speak(String text) {
        List<Integer> playlist = new ArrayList<>();
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                playlist.add(digits[Character.digit(c, 10)]);
            }
        }
        soundPlayer.playPlaylist(playlist);
    }
}
