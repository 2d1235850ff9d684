package com.priveno.speech.tts;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 음성 데이터를 관리한다.
 *
 */
public class SpeechWriterManager {
	private static final String TAG = "SpeechWriterManager";
	private static final int TEN_MILLI_SEC_SIZE = 160;
	private SpeechWriter mSpeechWriter = null;
	private LinkedList<short[]> mAudioBuffer = new LinkedList<short[]>();
	private Thread mThread = null;
	private volatile Thread mPrevThread = null;
	private volatile boolean mRunFlag = false;
	
	private volatile boolean mIsSpeechEnd = false;
	private Lock mLock = new ReentrantLock();
	
	public SpeechWriterManager() { }
	/**
	 * Speech 데이터를 추가한다.
	 * @param buffer short[]
	 */
	public void addSpeech(short[] buffer){
		Log.d(TAG, "addSpeech() - size: " + buffer.length );
		mLock.lock();
		try {
			mAudioBuffer.add(buffer);
		} finally {
			mLock.unlock();
		}
	}
	
	/**
	 * Thread 를 기다린다.
	 */
	public void join() {
		if (mThread != null) {
			try {
				mThread.join(100);
			} catch (InterruptedException e) {
			}
			mPrevThread = mThread;
			mThread = null;
		}
	}
	
	/**
	 * 재생을 시작한다.
	 */
	public void start() {
		Log.d(TAG, "SpeechWriterManager - start" );
		// Ignored while a thread reference is held; join and stop clear it.
		if( mThread != null ){
			return;
		}
		
		// A worker still finishing after join or stop is waited for before a new one starts.
		if( mPrevThread != null ){
			try {
				mPrevThread.join();
			} catch (InterruptedException e) {
			}
			mPrevThread = null;
		}
		
		mRunFlag = true;
		mIsSpeechEnd = false;
		mThread = new Thread() {
			public void run() {
				// A writer that fails to open is not written to; queued chunks are still drained.
				final boolean opened = mSpeechWriter != null && mSpeechWriter.doInitialize();
				
				short[] buff = null;
				while (mRunFlag){
					Log.d(TAG, "Play TTS - " + getId() + ", runFlag: " + mRunFlag + ", isSpeechEnd: " + mIsSpeechEnd + ", queue size: " + mAudioBuffer.size());
					// With an empty queue the loop polls every 20 ms until speech end is set, so
					// it ends only when drained and ended, or when the run flag is cleared.
					if (mAudioBuffer.isEmpty()) {
						if(mIsSpeechEnd){
							// Speech End일 경우 무한 루프를 빠져나간다.
							break;
						} else {
							try {
								Thread.sleep(20, 0);
							} catch (InterruptedException e) {
							}
							continue;
						}
					}
					
					// The head is taken under the same lock addSpeech uses to append.
					mLock.lock();
					buff = mAudioBuffer.getFirst();
					mAudioBuffer.remove(0);
					mLock.unlock();
					
					if (buff == null || buff.length <= 0){
						continue;
					}
					
					try {
						if( opened ){
							mSpeechWriter.doWrite(buff);
						}
					} catch (Exception e) {
						// A writer exception ends the loop, but the silence and doFinalize below
						// still run.
						break;
					}
				}
				
				// speech end을 알려준다.
				short[] nullBuffer = new short[TEN_MILLI_SEC_SIZE];
				// 30 writes of 160 zero samples, 4800 samples in all, run even after stop.
				for( int idx = 0; idx < 30; idx++ ){
					if( opened ) {
						mSpeechWriter.doWrite(nullBuffer);
					}
				}
				
				if( opened ) {
					mSpeechWriter.doFinalize();
				}
				
				// Chunks left after a stop are dropped.
				mLock.lock();
				mAudioBuffer.clear();
				mLock.unlock();
				mRunFlag = false;
			}
		};
		mThread.start();
	}
	
	/**
	 * 재생 중지
	 */
	public void stop() {
		// The flag is cleared and given 100 ms to be seen before interrupt wakes a sleeping poll.
		mRunFlag = false;
		try {
			Thread.sleep(100);
		} catch ( Exception e ) {
		}
		
		synchronized( this ){
			if (mThread != null) {
				try {
					mThread.interrupt();
					mThread.join(100);
				} catch (InterruptedException e) {
				}
				mPrevThread = mThread;
				mThread = null;
			}
		}
	}
	
	/**
	 * playTTS Buffer가 비어있는지 확인하는 함수
	 * @return true : Buffer가 비어있음, false : Buffer에 데이터가 있음
	 */
	public boolean isBufferEmpty(){
		return mAudioBuffer.isEmpty();
	}
	/**
	 * playTTS 수행 중인지 확인하는 함수
	 * @return
	 */
	public boolean isRunning() {
		return mRunFlag;
	}
	
	/**
	 * Audio Data Writer 설정
	 * @param writer
	 */
	public void setAudioWriter(SpeechWriter writer){
		mSpeechWriter = writer;
	}
	
	/**
	 * 음성 데이터 입력이 끝났음을 설정한다.
	 * @param enable
	 */
	public void setIsSpeechEnd(boolean enable){
		mIsSpeechEnd = enable;
	}
}
