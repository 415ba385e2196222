/*
 * Checks SpeechPrompter against Robolectric's TextToSpeech shadow. Texts given before the engine
 * reports init are held and spoken once init succeeds, and enqueued texts wait for a later speak.
 * Closing the prompter shuts the engine down. The second case switches the app to a language the
 * engine lacks, and the prompter then plays raw voice clips through SoundPlayer instead of the
 * engine.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.common.SoundPlayer;
import su.zenlebex.client305_MVGroupTechnologics.App;
import su.zenlebex.client305_MVGroupTechnologics.R;

@RunWith(RobolectricTestRunner.class)
public class SpeechPrompterTest {
    @Test
    public void textsWaitForTheEngineAndAQueuedTextIsSaidOnceWhenSpoken() {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow reports a language as available only when it is added here, so the default
        // locale sends this case down the engine path.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        SpeechPrompter speech = new SpeechPrompter(context, new SoundPlayer(context));
        // Read right after construction, so the shadow belongs to the engine this prompter
        // created.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        speech.speak("Order 12");
        assertEquals(List.of(), engine.getSpokenTextList());
        // Init is fired by hand, and the empty list just before shows that speak held the text
        // until now.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("Order 12"), engine.getSpokenTextList());

        speech.enqueue("Next order");
        speech.enqueue("Lenina 5");
        // Enqueueing alone says nothing, so only "Order 12" is spoken so far.
        assertEquals(1, engine.getSpokenTextList().size());
        speech.speak("Lenina 5");
        // Speaking a text that is already queued says it first and then the rest of the queue,
        // with "Lenina 5" said once rather than twice.
        assertEquals(List.of("Order 12", "Lenina 5", "Next order"), engine.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());

        speech.close();
        assertEquals(true, engine.isShutdown());
    }

    @Test
    public void withoutTheAppsLanguageTheVoiceSetSaysTheDigits() {
        Context context = RuntimeEnvironment.getApplication();
        // Both the stored preference and the context locale switch to "kaa", while only US English
        // is made available, so the engine has no voice for the app's language.
        App.getDefaultPreferences().edit().putString("locale", "kaa").apply();
        LocaleHelper.setLocale(context, "kaa");
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        List<Object> played = new ArrayList<>();
        // playPlaylist is overridden to record the clip ids it is handed instead of playing them.
        SpeechPrompter speech = new SpeechPrompter(context, new SoundPlayer(context) {
            @Override
            public synchronized void playPlaylist(List playlist) {
                played.addAll(playlist);
            }
        });
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        speech.speak("Order 12");
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // "Order 12" gives the clips for its digits 1 and 2, and nothing reaches the engine.
        assertEquals(List.of(R.raw.voice_kaa_1, R.raw.voice_kaa_2), played);
        assertEquals(List.of(), engine.getSpokenTextList());
    }
}
