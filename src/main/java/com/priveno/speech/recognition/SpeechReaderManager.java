/*
 * Runs one background thread that pulls fixed-size frames from a SpeechReader and reports them to
 * a Listener. start creates the thread only when none exists and the status is STOP. The thread
 * moves the volatile status from READY to RUN, initializes the reader, and loops on doRead until
 * the status leaves RUN or a read returns 0 or less. It then finalizes the reader, calls onStop
 * and resets the status. stop, cancel and join end the loop by setting STOP, wait 100 ms, and drop
 * the thread reference.
 */
package com.priveno.speech.recognition;

import android.util.Log;

public class SpeechReaderManager {
	private static final String TAG = "SpeechReaderManager";

	private static final int SAMPLING_RATE = 16000;
	private static final int FRAME_SIZE = 320;
    private static final int SAMPLING_RATE_8K = 8000;
    private static final int FRAME_SIZE_8K = 160;

    private int mSamplingRate = 16000;
    private int mFrameSize = FRAME_SIZE;

    private SpeechReader mSpeechReader;
	private Thread mThread;

	private static final int STATUS_STOP = 0;
	private static final int STATUS_READY = 1;
	private static final int STATUS_RUN = 2;
	/**
	 * Volatile so that a STOP written by stop, cancel or join on another thread is seen by the
	 * read loop's condition.
	 */
	private volatile int mStatus = STATUS_STOP;

	private short[] mSpeechBuffer = new short[FRAME_SIZE];

	private Listener mListener;
	
	/**
	 * Static, so it is shared by every manager; it stays true until a frame with a nonzero first
	 * sample is delivered, and the worker sets it back to true on exit.
	 */
	private static boolean isFirst = true;
	
	String versionName = "1.1.9.2";

	public interface Listener {
		public void onStart();

		public void onStop();

		public void onRecord(short[] buf);

		public void onAmplitudeChanged(double amplitude);

		public void onError(int errCode);
	}

	public void cancel() {
		mStatus = STATUS_STOP;
		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (this) {
			if (mThread != null) {
				mThread.interrupt();
				mThread = null;
			}
		}
	}

	public void join() {
		mStatus = STATUS_STOP;
		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mThread != null) {
			try {
				mThread.join(100);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
		mThread = null;
	}

	public void setAudioReader(SpeechReader speechReader) {
		mSpeechReader = speechReader;
	}

	public void setSamplingRate(int samplingRate) {
		this.mSamplingRate = samplingRate;
        // Only 8000 switches to 160-sample frames and a new buffer; any other rate keeps the
        // current frame size and buffer.
        if (mSamplingRate == SAMPLING_RATE_8K) {
            mFrameSize = FRAME_SIZE_8K;
            mSpeechBuffer = new short[mFrameSize];
        }
	}
	
	public void setAudioReader(SpeechReader speechReader,
			PipedStreamContainer pipedStreamConatiner) {
		mSpeechReader = speechReader;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void start() {
		// A second start while a thread reference is still held reports onError(1) instead of
		// starting another loop.
		if (mThread != null) {
			if (mListener != null)
				mListener.onError(1);
			return;
		}

		if (mStatus == STATUS_STOP) {
			mStatus = STATUS_READY;
			mThread = new Thread() {
				@Override
				public void run() {
					if (mStatus == STATUS_READY) {
						mStatus = STATUS_RUN;
						if (mListener != null)
							mListener.onStart();

						if (mSpeechReader != null) {
							if (!mSpeechReader.doInitialize(mSamplingRate)) {
								if (mListener != null)
									mListener.onError(1);
								return;
							}
							int readByte = 0;
							while (mStatus == STATUS_RUN) {
								readByte = mSpeechReader.doRead(mSpeechBuffer,
										mFrameSize);

								double amplitude = 0;

								// Amplitude is 16 times the natural log of the mean energy: 320
								// samples all equal to 100 give energy 3,200,000, mean 10000, log
								// 9.21, and an amplitude of about 147.
								if (readByte == mFrameSize) {
									double energy = 0;

									for (int i = 0; i < mFrameSize; i++)
										energy += mSpeechBuffer[i]
												* mSpeechBuffer[i];

									if (readByte > 0)
										amplitude = 16 * Math
												.log(energy / mFrameSize);
									
									if (mListener != null)
										mListener.onAmplitudeChanged(amplitude);
								}

								try {
									Thread.sleep(0);
								} catch (final InterruptedException e) {
									Thread.currentThread().interrupt();
									e.printStackTrace();
									break;
								}

								// While isFirst holds, a frame whose first sample is 0 is dropped
								// after a 20 ms pause and is never passed to onRecord.
								if (readByte > 0) {
									// skip leading silent buffers until real audio arrives
									if (mSpeechBuffer[0] == 0 && isFirst) {
										try {
											Thread.sleep(20);
										} catch (Exception ex) {
											Log.e(TAG,
													"first null buffer case -> sleep error :"
															+ ex);
											continue;
										}
									} else {
										isFirst = false;
										if (mListener != null)
											mListener.onRecord(mSpeechBuffer);
									}
		
								} else if (readByte == 0) {
									// A read of zero and a negative result both end the loop with
									// onError(1), and the code then continues to doFinalize and
									// onStop.
									Log.d(TAG, versionName + ", readByte == 0");
									if (mListener != null)
										mListener.onError(1);
									break;
								} else {
									Log.d(TAG, versionName + ", readByte < 0");
									if (mListener != null)
										mListener.onError(1);
									break;
								}
							}

							mSpeechReader.doFinalize();
						}

						if (mListener != null)
							mListener.onStop();

						// Reset only after onStop, so a start made from inside onStop still sees
						// RUN and does nothing.
						mStatus = STATUS_STOP;
						isFirst = true;
					}
				}
			};
			mThread.start();
		}
	}

	public void stop() {
		mStatus = STATUS_STOP;
		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (this) {
			if (mThread != null) {
				try {
					mThread.interrupt();
					mThread.join(100);
				} catch (final InterruptedException e) {
					e.printStackTrace();
					mThread = null;
				}
			}
			mThread = null;
		}
	}
}
