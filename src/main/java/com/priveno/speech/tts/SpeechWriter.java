package com.priveno.speech.tts;

/**
 * Sink of 16-bit PCM chunks for SpeechWriterManager: opened, written chunk by chunk, then closed.
 */
public interface SpeechWriter {
	boolean doInitialize();

	int doWrite(short[] buffer);

	boolean doFinalize();
}
