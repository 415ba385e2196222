package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.common.SoundPlayer;

/**
 * The service's spoken prompts, said by Android's TextToSpeech in the app's language. A queued
 * text waits for the next prompt spoken: speak() says its text at once, then the texts still
 * waiting, so a text queued and then spoken is said once. Where the engine can't speak that
 * language (or doesn't start), the sound player's voice set says the digits of the texts.
 */
public class SpeechPrompter implements TextToSpeech.OnInitListener {
    private final Context context;
    private final SoundPlayer soundPlayer;
    private final TextToSpeech textToSpeech;
    private final List<String> queue = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;
    /** True when the voice set speaks instead of the engine. */
    private boolean recorded;

    public SpeechPrompter(Context context, SoundPlayer soundPlayer) {
        this.context = context;
        this.soundPlayer = soundPlayer;
        this.textToSpeech = new TextToSpeech(context, this);
    }

    /**
     * Until the engine is ready, spoken texts wait in the queue; they are said once it is, by the
     * voice set if the engine can't speak the app's language.
     */
    @Override
    public synchronized void onInit(int status) {
        recorded = status != TextToSpeech.SUCCESS
                || textToSpeech.setLanguage(Locale.getDefault()) < TextToSpeech.LANG_AVAILABLE;
        if (recorded) {
            Logger.warning("SpeechPrompter", "Text to speech is not available for " + Locale.getDefault() + ": " + status);
        }
        ready = true;
        speakQueue(TextToSpeech.QUEUE_ADD);
    }

    /**
     * Queues the text to be said after the next prompt spoken.
     */
    public synchronized void enqueue(String text) {
        queue.add(text);
    }

    /**
     * Says the text at once, cutting off what is being said, then the texts still queued.
     */
    public synchronized void speak(String text) {
        queue.remove(text);
        queue.add(0, text);
        if (ready) {
            speakQueue(TextToSpeech.QUEUE_FLUSH);
        }
    }

    /**
     * Shows the text on the screen, whatever thread calls this.
     */
    public void showMessage(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public synchronized void close() {
        ready = false;
        textToSpeech.shutdown();
    }

    private void speakQueue(int firstMode) {
        if (recorded) {
            soundPlayer.voiceSet.speak(String.join(" ", queue));
            queue.clear();
            return;
        }
        int mode = firstMode;
        for (String text : queue) {
            textToSpeech.speak(text, mode, null, null);
            mode = TextToSpeech.QUEUE_ADD;
        }
        queue.clear();
    }
}
