package net.daum.mf.asr;

import android.content.Context;

import com.priveno.speech.recognition.SpeechRecognizerCombi;

/**
 * A combi recognition client: bound to the application context and to the shared SpeechRecognizerCombi
 * that the library's initializeLibrary has set up.
 */
public class ASRC {

	private final Context context;
	private final SpeechRecognizerCombi recognizer;

	public ASRC(Context context) {
		this.context = context;
		this.recognizer = SpeechRecognizerCombi.getInstance();
	}
}
