package com.priveno.speech.recognition;

/**
 * Source of 16-bit PCM frames for SpeechReaderManager: opened with the sampling rate, read frame
 * by frame, then closed.
 */
public interface SpeechReader {
	boolean doInitialize(int samplingRate);

	int doRead(short[] speechBuffer, int frameSize);

	boolean doFinalize();
}
