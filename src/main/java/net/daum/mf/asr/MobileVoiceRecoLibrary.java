/*
 * Wraps the speech recognizer's global setup behind a lazily created singleton. initializeLibrary
 * prepares the recognizer, stores the application context and checks the internet, audio recording
 * and external storage permissions; newASRClient then builds clients with that stored context.
 */
package net.daum.mf.asr;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.priveno.speech.recognition.SpeechRecognizer;

import net.daum.mf.common.PermissionUtils;

public class MobileVoiceRecoLibrary {

	private static volatile MobileVoiceRecoLibrary instance = null;

	public static MobileVoiceRecoLibrary getInstance() {
		if (instance == null) {
			synchronized (MobileVoiceRecoLibrary.class) {
				if (instance == null) {
					instance = new MobileVoiceRecoLibrary();
				}
			}
		}
		return instance;
	}

	private boolean initialized = false;
	private Context context = null;

	private MobileVoiceRecoLibrary() {
		super();
	}

	public void finalizeLibrary() {
		SpeechRecognizer.finalizeLibrary();
		initialized = false;
	}

	public boolean initializeLibrary(Context context) {
		// Later calls return true at once without rechecking permissions, until finalizeLibrary
		// clears the flag.
		if (initialized) {
			return true;
		}

		SpeechRecognizer.initializeLibrary(context);

		if (context == null) {
			throw new IllegalArgumentException("context must not be null!");
		}

		// Storing the application context keeps clients made later independent of the caller's
		// activity lifetime.
		if (context instanceof Application) {
			this.context = context;
		} else {
			this.context = context.getApplicationContext();
		}

		// A missing permission returns false with the flag still unset, so the context stays
		// stored, isInitialized reports false and the next call repeats the whole setup.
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
	 * Uses the stored context, which stays null if initializeLibrary has never reached the point
	 * of storing one.
	 */
	public ASR newASRClient() {
		return new ASR(context);
	}
	
	public void setRecordSpeechInterval(int interval) {
		SpeechRecognizer.getInstance().setRecordSpeechInterval(interval);
	}
}
