/*
 * Same lazily created singleton pattern again, here driving the long-form recognizer.
 * initializeLibrary sets it up, stores the application context and requires the internet, audio
 * recording and external storage permissions before marking the library initialized; newASRLClient
 * builds ASRL clients with that context, and setRecordSpeechInterval forwards to the recognizer's
 * shared instance.
 */
package net.daum.mf.asr;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.priveno.speech.recognition.SpeechRecognizerLong;

import net.daum.mf.common.PermissionUtils;

public class MobileVoiceRecoLongLibrary {

    private static volatile MobileVoiceRecoLongLibrary instance = null;

    public static MobileVoiceRecoLongLibrary getInstance() {
        if (instance == null) {
            synchronized (MobileVoiceRecoLongLibrary.class) {
                if (instance == null) {
                    instance = new MobileVoiceRecoLongLibrary();
                }
            }
        }
        return instance;
    }

    private boolean initialized = false;
    private Context context = null;

    private MobileVoiceRecoLongLibrary() {
        super();
    }

    public void finalizeLibrary() {
        SpeechRecognizerLong.finalizeLibrary();
        initialized = false;
    }

    public boolean initializeLibrary(Context context) {
        // Returns true at once once initialized, so permissions are checked only on the first
        // successful run after each finalizeLibrary.
        if (initialized) {
            return true;
        }

        SpeechRecognizerLong.initializeLibrary(context);

        if (context == null) {
            throw new IllegalArgumentException("context must not be null!");
        }

        // An activity passed in is replaced by its application context, so the singleton does not
        // keep the activity itself.
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }

        // On the first missing permission the method returns false; the flag stays false, so
        // isInitialized reports false and the next call runs setup again.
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
     * Builds the client from the stored context, which is null if initializeLibrary never stored
     * one.
     */
    public ASRL newASRLClient() {
        return new ASRL(context);
    }
    
    public void setRecordSpeechInterval(int interval) {
        SpeechRecognizerLong.getInstance().setRecordSpeechInterval(interval);
    }
}
