package quavaro.hangqing.device;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import quavaro.hangqing.PlayService;

import java.util.Locale;

/**
 * Speaks Chinese text with the phone's text-to-speech. Texts are queued, so each one is heard
 * whole. A speaker made by PlayService reports each finished utterance to the service's
 * speechListener, which moves the reading on; getInstance gives a separate speaker for one-off
 * announcements that must not move it.
 */
public class Speaker implements TextToSpeech.OnInitListener {
    private static Speaker instance;
    private final TextToSpeech tts;

    public Speaker(Context context) {
        tts = new TextToSpeech(context, this);
        if (context instanceof PlayService) {
            tts.setOnUtteranceProgressListener(((PlayService) context).speechListener);
        }
    }

    public static synchronized Speaker getInstance(Context context) {
        if (instance == null) instance = new Speaker(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) tts.setLanguage(Locale.CHINA);
    }

    public void speak(String text) {
        speak(text, "");
    }

    /**
     * @param flag the utterance id, handed back to the listener when the text is done
     */
    public void speak(String text, String flag) {
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, flag);
    }

    public void stop() {
        tts.stop();
    }

    /**
     * @param speed 5 is the normal rate; 10 twice as fast
     */
    public void setSpeechRate(int speed) {
        tts.setSpeechRate(speed / 5f);
    }
}
