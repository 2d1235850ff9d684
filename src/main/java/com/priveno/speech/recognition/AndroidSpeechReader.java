/*
 * Wraps an AudioRecord for SpeechReader: doInitialize builds it and starts recording, doRead fills
 * buffers from it, and doFinalize stops and releases it. mAudioRecord is non-null only from a
 * successful doInitialize until doFinalize, so any read outside that span returns -1.
 */
package com.priveno.speech.recognition;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Reads 16-bit mono PCM from the device microphone. doRead returns the number of samples read,
 * or a negative AudioRecord error.
 */
public class AndroidSpeechReader implements SpeechReader {
	private static final String TAG = "AndroidSpeechReader";

	private AudioRecord mAudioRecord = null;

	@Override
	public boolean doInitialize(int samplingRate) {
		int minSize = AudioRecord.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Zero or a negative error code means the device cannot record at this rate.
		if (minSize <= 0) {
			Log.e(TAG, "doInitialize() - unsupported rate " + samplingRate);
			return false;
		}
		try {
			// Asks for four times the minimum buffer, for example 5120 bytes for a 1280-byte
			// minimum.
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, samplingRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 4);
			if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				mAudioRecord.release();
				mAudioRecord = null;
				return false;
			}
			mAudioRecord.startRecording();
		} catch (IllegalStateException | SecurityException | IllegalArgumentException e) {
			Log.e(TAG, "doInitialize() - " + e);
			mAudioRecord = null;
			return false;
		}
		return true;
	}

	@Override
	public int doRead(short[] speechBuffer, int frameSize) {
		if (mAudioRecord == null) {
			return -1;
		}
		// Never asks for more than the array holds, so frameSize 320 on a 160-sample buffer reads
		// at most 160.
		return mAudioRecord.read(speechBuffer, 0, Math.min(frameSize, speechBuffer.length));
	}

	@Override
	public boolean doFinalize() {
		if (mAudioRecord == null) {
			return false;
		}
		try {
			mAudioRecord.stop();
		} catch (IllegalStateException e) {
			Log.e(TAG, "doFinalize() - " + e);
		}
		mAudioRecord.release();
		mAudioRecord = null;
		return true;
	}
}
