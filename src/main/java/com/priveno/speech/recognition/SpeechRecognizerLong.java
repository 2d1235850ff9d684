package com.priveno.speech.recognition;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.priveno.speech.util.LibraryLoader;

import java.io.File;

/**
 * SpeechRecognizerLong은 음성의 녹음, 인식 요청, 인식 결과를 받는 클래스입니다.
 * 
 * SpeechRecognizerLong is a class for recording voices, requesting
 * recognition, and retrieving recognition results.
 */
public class SpeechRecognizerLong {
    
	  private static final String TAG = "SpeechRecognizerLong";
	  private String mHost = "";
	  private int mPort = 0;
	  /**
	   * Default wait in milliseconds for server results; setTimeout overrides it.
	   */
	  private int mTimeout = 5000;
	  /**
	   * Default audio-capturing interval; setRecordSpeechInterval overrides it.
	   */
	  private int mRecordSpeechInterval = 20;
	  private int mSendSpeechInterval = 100;
	  private int mRecognitionInterval = 200;
	  private String mApiKey = android.os.Build.UNKNOWN;
	  private String mAppID = android.os.Build.UNKNOWN;
	  private String mLanguage = Language.LANGUAGE_KO;
	  private String mEncoding = Encoding.SPEECH_SPEEX;
	  private String mService = "DICTATION";
	  private String mUUID = android.os.Build.UNKNOWN;
	  private String mModel = Build.HARDWARE;
	  private String mOS = "Android-"+Build.VERSION.RELEASE;
	  private String mUserDict = "";
	  private String mPingpongDictPath = "";
	  private String mPingpongConfPath = "";
	  private int mPingpongConfFlag = 0;
	  private String mReserve1 = "";
	  private String mReserve2 = "";
	  private String mReserve3 = "";
	  private String mReserve4 = "";
	  private String mReserve5 = "";
	  private String mReserve6 = "";
	  private String mReserve7 = "";
	  private String mReserve8 = "";
	  private String mReserve9 = "";
	  private String mReserve10 = "";
	  private String mKakaoAK = "";
	  private String mKA = "";
	  private int mAuthType = 0;
	  private String mWakeUpWord = "";
	  private int mRecordingFlag = 0;
	  private String mRecordingPath = "";
	  private int mEncryptTextFlag = 0;
	  private String mNBest = "nbest";
	  /**
	   * Kept in step with the reader manager only through setSampleRate.
	   */
	  private int mSampleRate = 16000;
	  private int mNBestConfCut = 0;

	  private Listener mListener = null;
	  /**
	   * The single instance handed out by getInstance; finalizeLibrary never clears it.
	   */
	  private static SpeechRecognizerLong mSavedSpeechRecognizerLong = null;
	  private SpeechReaderManager mSpeechReaderManager = new SpeechReaderManager();
	  private SpeechReaderManager mFileSpeechReaderManager = new SpeechReaderManager();
	  private SpeechReader mSpeechReader = null;
	  private SpeechReader mFileSpeechReader = null;

	  private SpeechEventHandler mSpeechEventHandler;
	  private static final int EVENT_ENERGY = 0;
	  private static final int EVENT_PARTIAL = 1;
	  private static final int EVENT_FINAL = 2;

	  private static boolean isLibraryLoaded = false;
	  private static Context mContextGet_ = null;

	  
      /**
       * VAD is static, so every instance shares one flag even though the setter is an instance
       * method.
       */
      public static boolean getVAD() {
        return VAD;
      }

      public void setVAD(boolean VAD) {
        SpeechRecognizerLong.VAD = VAD;
      }

      private static boolean VAD;
      
      public void setmWakeUpWord(String mWakeUpWord) {
        this.mWakeUpWord = mWakeUpWord;
      }
	  /**
	 * This interface receives the recognition results and various
	 * callback events from SpeechRecognizerLong class.
	 */
	public interface Listener {
	    void onBeginPointDetect();
	    void onEndPointDetect();
	    void onEnergyChanged(int energy);
	    void onError(int code, String message);
	    void onFinalResult(String[] strings);
	    void onFinalResultConf(String[] strings, int[] conf);
	    void onInactive();
	    void onPartialResult(String partialString);
	    void onReady();
	}

	/**
	 * Carries the texts and their confidences together through one Message.
	 */
	final class FinalResultConf {
		String[] texts;
		int[] intAryConf;
	}

	final class SpeechEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case EVENT_ENERGY:
					handleEventEnergy((Integer)msg.obj);
					break;
				case EVENT_PARTIAL:
					handleEventPartial((String)msg.obj);
					break;
				case EVENT_FINAL:
					handleEventFinal((FinalResultConf)msg.obj);
					break;
				default:
					break;
			}
		}
	}

	public class ErrorCode {
		public static final int ERROR_NONE = 0;
		public static final int ERROR_AUDIO = 1;
		public static final int ERROR_NETWORK = 2;
		public static final int ERROR_NETWORK_TIMEOUT = 3;
		public static final int ERROR_NO_RESULT = 4;
		public static final int ERROR_CLIENT_INETRNAL = 5;
		public static final int ERROR_SERVER_INTERNAL = 6;
		public static final int ERROR_SERVER_TIMEOUT = 7;
		public static final int ERROR_SERVER_AUTHENTICATION = 8;
		public static final int ERROR_SERVER_SPEECH_TEXT_BAD = 9;
		public static final int ERROR_SERVER_SPEECH_TEXT_EXCESS = 10;
		public static final int ERROR_SERVER_UNSUPPORT_SERVICE = 11;
		public static final int ERROR_SERVER_USERDICT_EMPTY = 12;
		public static final int ERROR_SERVER_ALLOWED_REQUESTS_EXCESS = 13;
		public static final int ERROR_SERVER_SPEECH_TEXT_FORBIDDEN = 14;
		public static final int ERROR_AUDIO_DATA_WAIT_TIMEOUT = 15;
		public static final int ERROR_SERVER_WAKEUP_NO_RESULT = 16;
		public static final int ERROR_SERVER_OBSOLETE_SERVICE = 17;
	}

	public class Language {
		public static final String LANGUAGE_KO = "ko_KR";
		public static final String LANGUAGE_EN = "en_US";
		public static final String LANGUAGE_JA = "ja_JP";
	}

	public class Encoding {
		public static final String SPEECH_SPEEX = "SPEEX";
		public static final String SPEECH_ADPCM = "ADPCM";
	}

	private void handleEventFinal(FinalResultConf finalResultConf) {
		String[] strings = finalResultConf.texts;
		int[] conf = finalResultConf.intAryConf;
		Listener listener = mListener;
		if (listener != null) {
			listener.onFinalResultConf(strings, conf);
		}
	}

	private void handleEventPartial(String partialResult) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onPartialResult(partialResult);
        }
	}

	private void handleEventEnergy(int amplitude) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onEnergyChanged(amplitude);
        }
	}

    private void handleOnBeginPointDetect() {
        if(mListener != null)
        {
            mListener.onBeginPointDetect();
        }
    }

	private void handleOnEndPointDetect() {
        if(mListener != null)
        {
            mListener.onEndPointDetect();
        }
    }	

    private void handleOnInactive() {
		// Recording stops before onInactive is delivered.
		mSpeechReaderManager.stop();
        if(mListener != null)
        {
            mListener.onInactive();
        }
	}

	/**
	 * The listener is checked when the message is posted; delivery reads mListener again when the
	 * message runs.
	 */
	private void handleOnEnergyChanged(int amplitude) {
		if(mListener != null)
		{
			// Energy, partial and final-with-confidence events are posted so the listener runs on
			// the handler's thread. Begin, end, inactive, final and error callbacks run on the
			// calling thread instead.
			mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_ENERGY, amplitude));
		}
	}

	private void handleOnPartialResult(String result) {
		if(mListener != null)
		{
			mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_PARTIAL, result));
		}
	}

	private void handleOnFinalResult(String[] results) {
        if(mListener != null)
        {
            mListener.onFinalResult(results);
        }
    }

	private void handleOnFinalResultConf(String[] results, int[] conf) {
        FinalResultConf finalResultConf = new FinalResultConf();
        finalResultConf.texts = results;
        finalResultConf.intAryConf = conf;

        if(mListener != null)
        {
            mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_FINAL, finalResultConf));
        }
    }

	private void handleOnError(int error, String message) {
        // ERROR_NO_RESULT is dropped: recording keeps running and the listener gets no onError.
        if( ErrorCode.ERROR_NO_RESULT != error)
        {
            // stop recording audio
            mSpeechReaderManager.cancel();

            if(mListener != null)
            {
                mListener.onError(error, message);
            }
        }		
	}

	private void handleOnReady() {

    }

	/**
	 * The manager built in the field initializer is replaced here, so only this one carries the
	 * listener below.
	 */
	public SpeechRecognizerLong() {
		mSpeechReaderManager = new SpeechReaderManager();
		mSpeechReaderManager.setListener(new SpeechReaderManager.Listener() {
			public void onStart() {
				if (mListener != null) {
					mListener.onReady();
				}
			}

			// Each captured buffer goes straight to the native engine.
			public void onRecord(short[] buffer) {
				addSpeech(buffer);
			}

			public void onAmplitudeChanged(double amplitude) {
				// The double amplitude is truncated, not rounded, so 37.9 arrives as 37.
				handleOnEnergyChanged((int) (amplitude));
			}

			public void onStop() {
			}

			// Reports first, then cancels both recording and the native session.
			public void onError(int error) {
				handleOnError(error,  "failed AudioRecorder");
				cancel();
			}
		});
		mSpeechEventHandler = new SpeechEventHandler();
	}

	/**
	 * 음성 인식기를 반환 합니다.
	 * 
	 * Returns the speech recognizer.
	 */
	public static SpeechRecognizerLong getInstance() {
		if (mSavedSpeechRecognizerLong == null) {
			// The first call builds the SpeechEventHandler with Handler(), which binds to the
			// calling thread's Looper, so that thread must have one.
			mSavedSpeechRecognizerLong = new SpeechRecognizerLong();
		}
		mSavedSpeechRecognizerLong.mSpeechReader = new AndroidSpeechReader();
		mSavedSpeechRecognizerLong.mSpeechReaderManager.setAudioReader(mSavedSpeechRecognizerLong.mSpeechReader);

		return mSavedSpeechRecognizerLong;
	}

	public static SpeechRecognizerLong getInstance(SpeechReader speechReader) {
		// Shares one instance with getInstance(); this reader replaces whatever reader an earlier
		// call set.
		if (mSavedSpeechRecognizerLong == null) {
			mSavedSpeechRecognizerLong = new SpeechRecognizerLong();
		}
		mSavedSpeechRecognizerLong.mSpeechReader = speechReader;
		mSavedSpeechRecognizerLong.mSpeechReaderManager.setAudioReader(mSavedSpeechRecognizerLong.mSpeechReader);

		return mSavedSpeechRecognizerLong;
	}

	/**
	 * 음성 인식기를 초기화 합니다.
	 * 
	 * Initializes the speech recognizer.
	 */
	public static boolean initializeLibrary(Context context) {

        // A null context keeps the context saved earlier. startListening and checkBluetoothAndInit
        // read this context, so a non-null one must be passed before either is called.
        if (null != context)
        {
        	// Saved even when the library is already loaded, so a later call can swap the context.
        	mContextGet_ = context;
        }
 
        if (isLibraryLoaded) {
            return true;
        }
        else {
            if (LibraryLoader.initializeLibrary()) {

                isLibraryLoaded = true;
                return true;
            }
            else {
            	// isLibraryLoaded stays false, so the next call tries loading again.
            	return false;
            }
        }
    }

	/**
	 * 음성 인식기를 해제 합니다.
	 * 
	 * Releases the speech recognizer.
	 */
    public static void finalizeLibrary() {

        // Only cancels a running session; the shared instance and the loaded library both stay in
        // place.
        if(mSavedSpeechRecognizerLong != null)
        {
            if(mSavedSpeechRecognizerLong.isRunning()) {
                mSavedSpeechRecognizerLong.cancel();
            }
        }
    }
	
	/**
	 * Client ID를 설정 합니다.
	 * 
	 * Sets the client ID.
	 */
	public void setAPIKey(String apiKey)
	{
	    mApiKey = apiKey;
	}

	/**
	 * APP 설정 API
	 */
	public void setAPPKey(String appKey)
	{
        mKakaoAK = appKey;
    }

	/**
	 * KA 설정 API
	 */
	public void setKAheader(String kaHeader)
	{
        mKA = kaHeader;
        // Also switches the auth type to 1; a later setAuthType call overrides it.
        setAuthType(1);
    }
	
	/**
	 * 녹음 파일을 저장할 경로를 설정 합니다. 디렉터리가 없으면 생성 합니다.
	 * 
	 * Sets the recording path. The directory is created if it does not exist.
	 */
	public void setRecordingPath(String recordingPath) {
    	File file = new File(recordingPath);
		if (!file.exists()) {
			boolean ret = file.mkdirs();
			if (ret == false) {
				Log.e(TAG, "setRecordingPath() - create directory failed");
			}
		}
        // The path is stored even when mkdirs failed; the failure is only logged.
        this.mRecordingPath = recordingPath;
    }
	
	/**
	 * 음성인식 결과를 받기 위한 리스너를 설정 합니다.
	 * 
	 * Specifies a listener for getting recognition results.
	 */
	public void setListener(Listener listener)
    {
        mListener = listener;
    }
	
	/**
	 * 인식서버 주소를 설정 합니다.
	 * 
	 * Sets the address of the recognition server.
	 */
	public void setServer(String host, int port)
	{
	    mHost = host;
	    mPort = port;
	}

	/**
	 * 응용 서비스를 설정 합니다. 별칭은 표준 서비스 이름으로 변환 됩니다.
	 * 
	 * Sets the name of the service the recognizer will be used for. Aliases
	 * are mapped to the canonical service name.
	 */
	public void setService(String service)
	{
	    // A null service throws NullPointerException, because switch on a String calls hashCode.
	    switch(service)
	    {
	    	case "SERVICE_DICTATION":
	    	case "DICTATION":
	    		mService = "DICTATION";
	    		break;
	        // SEARCH is an alias of WEB.
	        case "SEARCH":
	        case "SERVICE_WEB":
	        case "WEB":
	            mService = "WEB";
	            break;
	        case "SERVICE_KIDSAPP":
	        case "KIDSAPP":
	        	mService = "KIDSAPP";
	            break;
	        case "WAKEUP":
	        case "SERVICE_WAKEUP":
	        	mService = "WAKEUP";
	            break;
	        case "SERVICE_LOCAL":
	        case "LOCAL":
	        	mService = "LOCAL";
	            break;
	        case "WORD":
	        case "SERVICE_IWR":
	        	mService = "WORD";
	            break;
	        case "EWORD":
	        case "EIWR":
	        case "SERVICE_EIWR":
	        	mService = "EWORD";
	            break;
	        case "LGUP_DICTATION":
	        	mService = "LGUP_DICTATION";
	            break;
	        case "LGUP_PHNNUM":
	        	mService = "LGUP_PHNNUM";
	            break;
	        case "TEST":
	        case "SERVICE_TEST":
	            mService = "TEST";
	            break;
	        // Both aliases map to DOUBLEDICTATION, not to their own names.
	        case "COMBI":
	        case "DOUBLE":
	    		mService = "DOUBLEDICTATION";
	    		break;
	        case "KAKAO":
                mService = "KAKAO";
                break;
	        case "LGUP_WORD":
	            mService = "LGUP_WORD";
                break;
	    	default:
                // Unrecognised names are stored unchanged.
                mService = service;
	    }
	}

	/**
	 * 음성인식 서버의 언어를 설정 합니다.
	 * 
	 * Sets the language of the recognition server.
	 */
	public void setLanguage(String language) {
		mLanguage = language;
	}

	public void setReserve1(String msg) {
		mReserve1 = msg;
	}

	public void setReserve2(String msg) {
		mReserve2 = msg;
	}

	public void setReserve3(String msg) {
		mReserve3 = msg;
	}

	public void setReserve4(String msg) {
		mReserve4 = msg;
	}

	public void setReserve5(String msg) {
		mReserve5 = msg;
	}

	public void setReserve6(String msg) {
		mReserve6 = msg;
	}

	public void setReserve7(String msg) {
		mReserve7 = msg;
	}

	public void setReserve8(String msg) {
		mReserve8 = msg;
	}

	public void setReserve9(String msg) {
		mReserve9 = msg;
	}

	public void setReserve10(String msg) {
		mReserve10 = msg;
	}

	public void setNBest(String msg) {
        mNBest = msg;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
        // The reader manager gets the same rate, so capture matches the value stored here.
        mSpeechReaderManager.setSamplingRate(sampleRate);
    }

    public void setNBestConfCut(int confCut) {
        mNBestConfCut = confCut;
    }

    public void setEncryptTextFlag(int encryptTextFlag) {
        mEncryptTextFlag = encryptTextFlag;
    }

	/**
	 * 인식 서버로 부터 음성인식 결과를 대기하는 시간을 설정 합니다. 기본값은 5000 입니다.
	 * 
	 * Sets the timeout for getting recognition results from the recognition
	 * server. The default value is 5000.
	 */
	public void setTimeout(int time) {
        mTimeout = time;
    }

	/**
	 * 음성을 녹음하는 주기를 설정 합니다. 기본값은 20 입니다.
	 * 
	 * Sets the audio-capturing interval. The default value is 20.
	 */
	public void setRecordSpeechInterval(int interval) {
        mRecordSpeechInterval = interval;
    }

	/**
     * 음성인식을 위해 마이크로폰을 활성화하고 음성을 녹음 합니다. 음성인식 결과는 설정된 Listener 객체를 통해 수신됩니다.
	 * 인식이 시작되면 성공을 반환 합니다.
	 * 
	 * Activates the microphone and captures voice to initiate recognition.
	 * Recognition results will be received in the Listener that was set on the
	 * recognizer. This method returns true when recognition starts.
	 */
	public boolean startListening() {
        boolean result = false;

		try {
			// A null context throws NullPointerException here; only NameNotFoundException is
			// caught.
			mContextGet_.getPackageManager().getPackageInfo(mContextGet_.getPackageName(), 0);

			// Recording starts only after the native session has started, so no buffers reach
			// addSpeech before it exists.
			result = this.startListeningJNI(mContextGet_.getPackageManager().getPackageInfo(mContextGet_.getPackageName(), 0));
			if(result)
			{
			    mSpeechReaderManager.start();
			}
			else
			{
				Log.e(TAG, "startListening() - startListeningJNI: false");
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Returns false, and recording is never started.
			Log.e(TAG, "startListening() - NameNotFoundException");
		}
		 
		return result;
    }

	/**
	 * public boolean stopListening()
	 * 녹음 중단
     */
	public boolean stopListening() {
	    return stopListeningJNI();
	}

	/**
	 * public boolean cancel()
	 * cancel
     */
	public boolean cancel() {
        // Recording stops before the native session is cancelled.
        mSpeechReaderManager.cancel();
		return  cancelJNI();
	}

	/**
	 * 음성인식 엔진의 버전을 반환 합니다.
	 * 
	 * Returns the version of the speech recognition engine.
	 */
	public static native String getVersion();

	/**
	 * 음성인식 처리 결과에 대한 세션ID를 반환 합니다.
	 * 
	 * Returns the session ID from the speech recognition process.
	 */
	public static native String getSessionID();

	public int getRecvDataSizeSession() {
	    return getRecvDataSizeSessionJNI();
	}

	public int getSentDataSizeSession() {
	    return getSentDataSizeSessionJNI();
	}

	/**
	 * Bluetooth 상태 확인 기능
	 */
	public void checkBluetoothAndInit() {
		// With no adapter on the device, the audio mode and SCO state are left as they are.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if(null != bluetoothAdapter) {
			if(bluetoothAdapter.isEnabled()) {
				AudioManager audio = (AudioManager)mContextGet_.getSystemService(Context.AUDIO_SERVICE);
				// Communication mode is set before SCO is started, to route the microphone over
				// the headset.
				audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
				audio.startBluetoothSco();
				audio.setBluetoothScoOn(true);
			} else {
				AudioManager audio = (AudioManager)mContextGet_.getSystemService(Context.AUDIO_SERVICE);
				// Undoes the enabled branch: normal mode and SCO off.
				audio.setMode(AudioManager.MODE_NORMAL);
				audio.stopBluetoothSco();
				audio.setBluetoothScoOn(false);
			}
		}
	}

	/**
     * 음성인식이 진행 중인지 확인 합니다.
	 * 
	 * Checks if the speech recognizer is currently running.
	 */
	public boolean isRunning() {
		return isRunningJNI();
	}

	/**
	 * 녹음과 음성인식 엔진의 쓰레드가 종료될 때까지 대기 합니다.
	 * 
	 * Waits until the recording and the speech recognition engine threads
	 * are terminated.
	 */
	public void join() {
        // Waits for the recording thread first, then for the native threads.
        mSpeechReaderManager.join();
		joinJNI();
	}


      public void setPingpongDictPath(String mPingpongDictPath) {
        this.mPingpongDictPath = mPingpongDictPath;
      }

      public void setPingpongConfFlag(int mPingpongConfFlag) {
        this.mPingpongConfFlag = mPingpongConfFlag;
      }
      public void setAuthType(int authType) {
        mAuthType = authType;
      }

      private native int addSpeech(short[] buffer);

      private native int getSentDataSizeSessionJNI();

      private native int getRecvDataSizeSessionJNI();

	private native boolean startListeningJNI(PackageInfo packageInfo);

    private native boolean stopListeningJNI();

    private native boolean cancelJNI();

    private native boolean isRunningJNI();

    private native void joinJNI();

	public void setUserDict(String userDict) {
        mUserDict = userDict;
	}

	public void setPingpongConfPath(String mPingpongConfPath) {
        this.mPingpongConfPath = mPingpongConfPath;
	}

    public void setUUID(String uuid) {
        mUUID = uuid;
	}

    public void setRecordingFlag(int recordingFlag) {
        mRecordingFlag = recordingFlag;
    }
}
