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
 * waiting, so a text queued and then spoken is said once.
 */
public class ConnectionManager implements TextToSpeech.OnInitListener {
    private final Context context;
    private final TextToSpeech textToSpeech;
    private final List<String> queue = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    public ConnectionManager(Context context, SoundPlayer soundPlayer) {
        this.context = context;
        this.textToSpeech = new TextToSpeech(context, this);
    }

    /**
     * Until the engine is ready, spoken texts wait in the queue; they are said once it is.
     */
    @Override
    public synchronized void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Logger.warning("ConnectionManager", "Text to speech is not available: " + status);
            return;
        }
        textToSpeech.setLanguage(Locale.getDefault());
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
        int mode = firstMode;
        for (String text : queue) {
            textToSpeech.speak(text, mode, null, null);
            mode = TextToSpeech.QUEUE_ADD;
        }
        queue.clear();
    }
}
