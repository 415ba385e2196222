/*
 * Checks how SoundPlayer turns a preference key into a sound URI, starts a MediaPlayer on it, and
 * holds single sounds back while a voice playlist is playing. Robolectric's shadow players are
 * recorded in the order they are created, so each test can inspect them by position.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;
import voice.DefaultVoiceSet;
import voice.UkrainianVoiceSet;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** Every player the code creates, with its shadow, in order. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // Gives every data source a 100 ms length and no preparation delay, so each player can
        // prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The list is an instance field, and JUnit makes a new instance for each test, so index 0
        // is always the first player made in the current test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void soundKeyResolvesToPreferenceDefaultOrNothing() {
        App.getDefaultPreferences().edit()
                .putString("orderSound", "content://media/internal/audio/media/7")
                .putString("roSound", "")
                .apply();

        // A stored URI is returned as it is, while an unset foSound falls back to the packaged raw
        // resource.
        assertEquals("content://media/internal/audio/media/7", SoundPlayer.resolveSoundUri(context, "orderSound"));
        assertEquals("android.resource://" + context.getPackageName() + "/" + R.raw.fo_sound,
                SoundPlayer.resolveSoundUri(context, "foSound"));
        // A key stored with an empty value gives null, and so does a key the player does not know.
        assertNull(SoundPlayer.resolveSoundUri(context, "roSound"));
        assertNull(SoundPlayer.resolveSoundUri(context, "sound:unknown"));
    }

    @Test
    public void playingStartsAPlayerOnTheResolvedSound() {
        new SoundPlayer(context).play("foSound");

        // The newest player is the one made for this play call.
        ShadowMediaPlayer shadow = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        assertEquals(DataSource.toDataSource(SoundPlayer.resolveSoundUri(context, "foSound")), shadow.getDataSource());
    }

    @Test
    public void voiceSetFollowsLocaleAndSpeaksDigitsAsAPlaylist() {
        App.getDefaultPreferences().edit().putString("locale", "fr").apply();
        // "fr" has no voice set of its own, so the default one is chosen.
        assertTrue(new SoundPlayer(context).voiceSet instanceof DefaultVoiceSet);

        App.getDefaultPreferences().edit().putString("locale", "uk").apply();
        SoundPlayer player = new SoundPlayer(context);
        assertTrue(player.voiceSet instanceof UkrainianVoiceSet);

        // The text holds two digits, so the playlist has two words, but only the first player is
        // made at this point.
        player.voiceSet.speak("in 12 min");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // A single sound waits out the playlist: it is dropped, no player is made for it.
        player.play("foSound");
        assertEquals(1, players.size());
        // The first word done, the second follows.
        players.get(0).invokeCompletionListener();
        // The next player in the playlist is made only when the one before it completes.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // Stopped, the playlist no longer holds single sounds back.
        player.stopMainPlayer();
        player.play("foSound");
        assertEquals(3, players.size());
    }
}
