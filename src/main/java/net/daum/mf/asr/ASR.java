package net.daum.mf.asr;

import android.content.Context;

import com.priveno.speech.recognition.SpeechRecognizer;

/**
 * A recognition client: bound to the application context and to the shared SpeechRecognizer
 * that the library's initializeLibrary has set up.
 */
public class ASR {

	private final Context context;
	private final SpeechRecognizer recognizer;

	public ASR(Context context) {
		this.context = context;
		this.recognizer = SpeechRecognizer.getInstance();
	}
}
