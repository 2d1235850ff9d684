package com.zalrotix.seoulbus.common;

import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.zalrotix.seoulbus.application.GlobalApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import prefs.AppPreferences;

/**
 * Voice guidance: speaks the alarms' announcements through the platform TextToSpeech when the user
 * has turned voice guidance on. Lines said before the engine is ready wait for it.
 */
public final class MessageUtil {

    private static TextToSpeech tts;
    private static boolean ready;
    private static final List<String> pending = new ArrayList<>();

    private MessageUtil() {}

    public static boolean isEnabled() {
        return AppPreferences.isVoiceGuidanceEnabled();
    }

    public static synchronized void announce(String message) {
        if (!isEnabled() || TextUtils.isEmpty(message)) {
            return;
        }
        if (ready) {
            speak(message);
            return;
        }
        pending.add(message);
        if (tts == null) {
            TextToSpeech engine = new TextToSpeech(GlobalApplication.getInstance(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    onEngineReady(status == TextToSpeech.SUCCESS);
                }
            });
            if (ready || !pending.isEmpty()) {
                tts = engine;
            } else {
                // Init failed inside the constructor; a later announcement tries a new engine.
                engine.shutdown();
            }
        }
    }

    private static synchronized void onEngineReady(boolean success) {
        if (success) {
            ready = true;
            tts.setLanguage(Locale.getDefault());
            for (String message : pending) {
                speak(message);
            }
        } else {
            // A later announcement tries a new engine.
            if (tts != null) {
                tts.shutdown();
            }
            tts = null;
        }
        pending.clear();
    }

    private static void speak(String message) {
        tts.speak(message, TextToSpeech.QUEUE_ADD, null, message);
    }
}
