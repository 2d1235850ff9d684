/*
 * Wraps a streaming AudioTrack for SpeechWriter: doInitialize builds it and starts playback at 16
 * kHz, doWrite plays each chunk, and doFinalize stops and releases it. Before doInitialize
 * succeeds, or after doFinalize, doWrite returns -1.
 */
package com.priveno.speech.tts;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays the synthesized 16 kHz mono PCM (160 samples per 10 ms, as SpeechWriterManager counts)
 * through the media stream.
 */
public class AndroidSpeechWriter implements SpeechWriter {
	private static final String TAG = "AndroidSpeechWriter";
	private static final int SAMPLING_RATE = 16000;

	private AudioTrack mAudioTrack = null;

	@Override
	public boolean doInitialize() {
		int minSize = AudioTrack.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (minSize <= 0) {
			return false;
		}
		try {
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minSize * 2, AudioTrack.MODE_STREAM);
			mAudioTrack.play();
		} catch (IllegalStateException | IllegalArgumentException e) {
			Log.e(TAG, "doInitialize() - " + e);
			mAudioTrack = null;
			return false;
		}
		return true;
	}

	@Override
	public int doWrite(short[] buffer) {
		if (mAudioTrack == null) {
			return -1;
		}
		int written = mAudioTrack.write(buffer, 0, buffer.length);
		// AudioTrack counts shorts, so doubling reports bytes: a 160-sample chunk returns 320. A
		// negative error code passes through unchanged.
		return written < 0 ? written : written * 2;
	}

	@Override
	public boolean doFinalize() {
		if (mAudioTrack == null) {
			return false;
		}
		try {
			// If stop fails it is only logged, and the track is still released below.
			mAudioTrack.stop();
		} catch (IllegalStateException e) {
			Log.e(TAG, "doFinalize() - " + e);
		}
		mAudioTrack.release();
		mAudioTrack = null;
		return true;
	}
}
