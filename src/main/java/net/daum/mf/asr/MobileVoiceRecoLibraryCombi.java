/*
 * Same lazily created singleton pattern as the single-mode library, here driving the combined
 * recognizer: initializeLibrary sets up that recognizer, keeps the application context and checks
 * the internet, audio recording and external storage permissions, and newASRCClient builds ASRC
 * clients from the stored context. setRecordSpeechInterval passes the interval straight to the
 * recognizer's shared instance.
 */
package net.daum.mf.asr;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.priveno.speech.recognition.SpeechRecognizerCombi;

import net.daum.mf.common.PermissionUtils;

public class MobileVoiceRecoLibraryCombi {

    private static volatile MobileVoiceRecoLibraryCombi instance = null;

    public static MobileVoiceRecoLibraryCombi getInstance() {
        if (instance == null) {
            synchronized (MobileVoiceRecoLibraryCombi.class) {
                if (instance == null) {
                    instance = new MobileVoiceRecoLibraryCombi();
                }
            }
        }
        return instance;
    }

    private boolean initialized = false;
    private Context context = null;

    private MobileVoiceRecoLibraryCombi() {
        super();
    }

    public void finalizeLibrary() {
        SpeechRecognizerCombi.finalizeLibrary();
        initialized = false;
    }

    public boolean initializeLibrary(Context context) {
        // Repeated calls short-circuit to true without touching the recognizer again;
        // finalizeLibrary resets the flag so setup can run afresh.
        if (initialized) {
            return true;
        }

        SpeechRecognizerCombi.initializeLibrary(context);

        if (context == null) {
            throw new IllegalArgumentException("context must not be null!");
        }

        // An Application is kept as it is, while any other context is swapped for its application
        // context before being stored.
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }

        // The three permission checks run in order and the first failure returns false, leaving
        // initialized false even though the context was already stored.
        if (!PermissionUtils.checkMandatoryPermission(context, Manifest.permission.INTERNET)) {
            return false;
        }

        if (!PermissionUtils.checkMandatoryPermission(context, Manifest.permission.RECORD_AUDIO)) {
            return false;
        }

        if (!PermissionUtils.checkMandatoryPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return false;
        }

        initialized = true;
        return true;
    }

    public String getVersion() {
        return "1.6.3";
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The client receives whatever context was stored, null before any successful pass through the
     * storing step.
     */
    public ASRC newASRCClient() {
        return new ASRC(context);
    }
    
    public void setRecordSpeechInterval(int interval) {
        SpeechRecognizerCombi.getInstance().setRecordSpeechInterval(interval);
    }
}
