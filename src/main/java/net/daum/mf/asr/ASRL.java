package net.daum.mf.asr;

import android.content.Context;

import com.priveno.speech.recognition.SpeechRecognizerLong;

/**
 * A long-form recognition client: bound to the application context and to the shared SpeechRecognizerLong
 * that the library's initializeLibrary has set up.
 */
public class ASRL {

	private final Context context;
	private final SpeechRecognizerLong recognizer;

	public ASRL(Context context) {
		this.context = context;
		this.recognizer = SpeechRecognizerLong.getInstance();
	}
}
