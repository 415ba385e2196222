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

import java.util.List;

import app.common.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    @Test
    public void textsWaitForTheEngineAndAQueuedTextIsSaidOnceWhenSpoken() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectionManager speech = new ConnectionManager(context, new SoundPlayer(context));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        speech.speak("Order 12");
        assertEquals(List.of(), engine.getSpokenTextList());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("Order 12"), engine.getSpokenTextList());

        speech.enqueue("Next order");
        speech.enqueue("Lenina 5");
        assertEquals(1, engine.getSpokenTextList().size());
        speech.speak("Lenina 5");
        assertEquals(List.of("Order 12", "Lenina 5", "Next order"), engine.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());

        speech.close();
        assertEquals(true, engine.isShutdown());
    }
}
