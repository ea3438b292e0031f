/*
 * Wraps one platform TextToSpeech engine bound to the application context. The engine starts
 * asynchronously and then calls onInit, which sets isReady only when the default locale is
 * supported. Until then, and after a failure, speak() silently drops the text. stop and shutdown
 * pass straight to the engine.
 */
package com.dordavia.sling.media;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.dordavia.sling.UtterApp;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechManager implements TextToSpeech.OnInitListener {
    private TextToSpeech tts;
    private boolean isReady = false;
    private boolean isEnabled=true;

    public TextToSpeechManager() {
        this.tts = new TextToSpeech(UtterApp.appContext, this);
    }

    @Override
    public void onInit(int i) {
        if(i == TextToSpeech.SUCCESS) {
            Locale locale = Locale.getDefault();
            int res = tts.isLanguageAvailable(locale);
            // These two results mean the default locale cannot be used; any other result lets
            // setLanguage apply it.
            if(res==TextToSpeech.LANG_NOT_SUPPORTED || res==TextToSpeech.LANG_MISSING_DATA){
                // we don't have a proper language available
                isReady = false;
            }
            else{
                tts.setLanguage(locale);
                isReady = true;

            }
        }
        else{
            // system not ready
            isReady = false;
        }
    }

    public void speak(String text) {
        if(isReady && isEnabled){

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
            // QUEUE_FLUSH drops anything queued or still speaking, so the newest text replaces it.
            tts.speak(text,TextToSpeech.QUEUE_FLUSH,null);

        }


    }

    public void stop() {
        tts.stop();
    }

    public void shutdown() {
        tts.shutdown();
    }

}
