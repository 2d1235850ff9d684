package com.priveno.speech.tts;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.priveno.speech.util.LibraryLoader;

/**
 * Text to Speech
 */
public class TextToSpeech {
	private static final String TAG = "TextToSpeech";
	private String mHost = "";
	private int mPort = 0;

	private int mTimeout = 5000;

	private String mApiKey = "unknown";
	private String mAppID = "unknown";
	private String mAppKey = "unknown";
	private String mKakaoAK = "";
	private String mKA = "";
	private String mLanguage = Language.LANGUAGE_KO;
	/**
	 * No method here changes this; like mAppID, mAppKey, mModel and mOS it keeps its initial
	 * value.
	 */
	private String mEncoding = Encoding.SPEECH_SPEEX;
	private String mService = "TTS";
	private String mUUID = "unknown";
	/**
	 * Hardware name and Android release are read from Build when the instance is made.
	 */
	private String mModel = Build.HARDWARE;
	private String mOS = "Android-" + Build.VERSION.RELEASE;

	private String mSpeechText = "";
	private String mSpeechVoice = SpeechVoice.WOMAN_READ_CALM;
	private double mSpeechSpeed = 1.0;
	/**
	 * setSpeechVolume does not change this, so it keeps its initial value.
	 */
	private double mSpeechVolume = -1;
	/**
	 * setSpeechStyle does not change this, so it stays "READ".
	 */
	private String mSpeechStyle = "READ";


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
	private int mEncryptTextFlag = 0;
	private int mPronMethod = 0;

	@SuppressWarnings("unused")
	private String mAveoConfPath = "";
	private Listener mListener = null;
	private SpeechWriter mSpeechWriter = null;
	private SpeechWriterManager mSpeechWriterManager = new SpeechWriterManager();
	/**
	 * Shared by all instances; playTTS and checkBluetoothAndInit dereference it, so
	 * initializeLibrary must first be given a non-null context.
	 */
	private static Context mContextGet = null;
	/**
	 * Set once the loader succeeds; later initializeLibrary calls skip the loader.
	 */
	private static boolean isLibraryLoaded = false;

	private int mAuthType = 0;// 0:APIKey(Default) 1 : KA

	/**
	 * 모든 TTS 종료
	 */
	public static void finalizeLibrary() {
		// Only the shared instance is affected, and only while it is running.
		if( mSavedTextToSpeech != null ){
			if (mSavedTextToSpeech.isRunning()) {
				mSavedTextToSpeech.cancel();
				mSavedTextToSpeech.join();
			}
		}
	}

	/**
	 * The one instance both getInstance methods return.
	 */
	private static TextToSpeech mSavedTextToSpeech = null;

	/**
	 * 인스턴스 생성
	 * 
	 * @return TextToSpeech
	 */
	public static TextToSpeech getInstance() {
		if (mSavedTextToSpeech == null) {
			mSavedTextToSpeech = new TextToSpeech();
		}
		// The writer is replaced on every call, also for an existing instance, so the last
		// getInstance call decides where audio goes.
		mSavedTextToSpeech.mSpeechWriterManager
				.setAudioWriter(new AndroidSpeechWriter());

		return mSavedTextToSpeech;
	}

	/**
	 * 인스턴스 생성
	 * 
	 * @param writer
	 * @return TextToSpeech
	 */
	public static TextToSpeech getInstance(SpeechWriter writer) {
		if (mSavedTextToSpeech == null) {
			mSavedTextToSpeech = new TextToSpeech();
		}
		mSavedTextToSpeech.mSpeechWriterManager.setAudioWriter(writer);

		return mSavedTextToSpeech;
	}

	/**
	 * 세션ID를 얻어온다.
	 * 
	 * @return String
	 */
	public static native String getSessionID();

	/**
	 * 버전 정보를 얻어온다.
	 * 
	 * @return String
	 */
	public static native String getVersion();

	private native int getRecvDataSizeSessionJNI();

	private native int getSentDataSizeSessionJNI();

	/**
	 * 세션에서 수신한 데이터 크기
	 * 
	 * @return int
	 */
	public int getRecvDataSizeSession() {
		return getRecvDataSizeSessionJNI();
	}

	/**
	 * 세션에서 송신한 데이터 크기
	 * 
	 * @return int
	 */
	public int getSentDataSizeSession() {
		return getSentDataSizeSessionJNI();
	}

	private native boolean isRunningJNI();

	private native void joinJNI();

	private native boolean makeTTSDataJNI(PackageInfo packageInfo);

	private native boolean cancelJNI();

	/**
	 * TTS 취소
	 * 
	 * @return boolean
	 */
	public boolean cancel() {
		Log.d(TAG, "TextToSpeech.cancel()");
		if( mSpeechWriterManager != null ){
			// The playback thread is stopped before the native cancel; the result comes from the
			// native cancel only.
			mSpeechWriterManager.stop();
		}
		return cancelJNI();
	}

	/**
	 * SCO 통신 설정
	 * 
	 */
	public void checkBluetoothAndInit() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter the audio settings are left unchanged.
		if (adapter == null) {
			Log.d(TAG, "no bluetooth supported");
		} else if (adapter.isEnabled() == true) {
			AudioManager audioManager = (AudioManager) mContextGet
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setSpeakerphoneOn(false);
			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		} else {
			AudioManager audioManager = (AudioManager) mContextGet
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
		}
	}

	/**
	 * Context를 받아 Library를 초기화함
	 *
	 * @param context
	 * @return
	 */
	public static boolean initializeLibrary(Context context) {
		if (context != null) {
			// A null context keeps the one stored earlier; the context is updated even when the
			// library is already loaded.
			mContextGet = context;
		}
		if(isLibraryLoaded) return true;

		if (LibraryLoader.initializeLibrary() == true) {
			isLibraryLoaded = true;
			return true;
		}
		return false;
	}

	/**
	 * TTS 실행 중인지 확인하는 함수
	 * 
	 * @return boolean
	 */
	public boolean isRunning() {
		if (mSpeechWriterManager != null) {
			// True while either the native side or the playback thread runs, so audio still
			// draining counts as running.
			return (isRunningJNI() || mSpeechWriterManager.isRunning());
		} else {
			return isRunningJNI();
		}
	}

	/**
	 * Thread join
	 */
	public void join() {
		if( mSpeechWriterManager != null ){
			mSpeechWriterManager.join();
		}
		joinJNI();
	}

	/**
	 * 음성출력 시작
	 * 
	 * @return boolean
	 */
	public boolean playTTS() {
		// A call while running is refused, not queued.
		if (isRunning() == true) {
			return false;
		}

		Log.d(TAG, " in makeTTSData()");
		try {
			// This lookup only feeds the log; the call below fetches the package info again. A
			// missing package makes playTTS return false.
			PackageInfo packageInfo = mContextGet.getPackageManager()
					.getPackageInfo(mContextGet.getPackageName(), 0);
			if (packageInfo != null) {
				Log.d(TAG,
						"playTTS() - mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName()) ");
			}

			if( makeTTSDataJNI(mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0))){
				Log.d(TAG, " makeTTSDataJNI() true");
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "playTTS() - NameNotFoundException");
		}
		Log.d(TAG, " makeTTSDataJNI() false");
		return false;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// ACTION ENVENTS
	private void handleOnReady() {
		// TTS 수행 시작
		mSpeechWriterManager.start();
	}

	/**
	 * Waits up to 100 ms for the playback thread, pauses 100 ms, then polls every 100 ms with no
	 * limit until the queue is empty; onInactive is called only after that.
	 */
	private void handleOnInactive() {
		if( mSpeechWriterManager != null ) {
			mSpeechWriterManager.join();
		}

		try {
			Thread.sleep(100);
		} catch (Exception e) {
			Log.e(TAG, "exception : " + e);
		}

		// 버퍼가 빌때까지 기다린다.
		while ( mSpeechWriterManager.isBufferEmpty() == false) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				Log.e(TAG, "exception : " + e);
			}
		}


		if( mListener != null ){
			mListener.onInactive();
		}
	}

	private void handleOnSpeech(short[] speech, int length) {
		if( mSpeechWriterManager != null ){
			// The array itself is queued and length is not used, so the caller must not reuse the
			// array and its full size is played.
			mSpeechWriterManager.addSpeech(speech);
		}
	}

	private void handleOnSpeechEnd() {
		// 마지막 데이터가 입력되었음을 알린다.
		// 버퍼에 남아있는 데이터를 모두 재생후 종료된다.
		if( mSpeechWriterManager != null ){
			// Queued chunks still play; the thread exits once the queue is empty.
			mSpeechWriterManager.setIsSpeechEnd(true);
		}
	}

	private void handleOnTTSFileLocation( String path ){ 
		// speech end이후 생성된 tts파일의 위치이다.
	}

	private void handleOnError(int errorCode, String errorMessage) {
		// 음성 데이터 입력을 강제 종료시킴
		if( mSpeechWriterManager != null ){
			// Playback is stopped and waited on before the listener sees the error.
			mSpeechWriterManager.stop();
			mSpeechWriterManager.join();
		}

		// 오류를 리스너에 전달
		if( mListener != null ){
			mListener.onError(errorCode, errorMessage);
		}
	}
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * mKA 설정
	 * @param mKA KA 헤더 값
	 */
	public void setKAheader(String mKA) {
		this.mKA = mKA;
		// No method here sets the type back to 0, so after this call the instance stays on type 1.
		setAuthType(1);
	}

	/**
	 * Avero 설정 정보 path 지정
	 * 
	 * @param aveoConfPath 폴더 path
	 */
	public void setAveoConfPath(String aveoConfPath) {
		mAveoConfPath = aveoConfPath;
	}

	/**
	 * API 키를 설정한다.
	 * @see TextToSpeech#setKAheader(String)
	 * @param mApiKey
     */
	@Deprecated
	public void setAPIKey(String mApiKey) {
		// Only stores the key; unlike setKAheader it leaves the auth type unchanged.
		this.mApiKey = mApiKey;
	}

	/**
	 * 클라이언트 APP 키를 설정한다.
	 * @param mKakaoAK
     */
	public void setAPPKey(String mKakaoAK) {
		this.mKakaoAK = mKakaoAK;
	}

	/**
	 * 언어를 지정한다.
	 * @see <pre>
	 * Language.LANGUAGE_KO - 한국어
	 * Language.LANGUAGE_EN - 영어
	 * </pre>
	 * @param mLanguage
     */
	public void setLanguage(String mLanguage) {
		this.mLanguage = mLanguage;
	}

	/**
	 * 음성데이터 처리를 위한 리스너를 설정한다.
	 * @param mListener
     */
	public void setListener(Listener mListener) {
		this.mListener = mListener;
	}

	/**
	 * 재생 스타일 지정 (적용되지 않음)
	 * @param style
	 */
	public void setSpeechStyle(String style) {

	}

	/**
	 * 변환할 text
	 * 
	 * @param mSpeechText 변환할 text
	 */
	public void setSpeechText(String mSpeechText) {
		this.mSpeechText = mSpeechText;
	}

	/**
	 * 타입 지정
	 * 
	 * @see <pre>
	 * SpeechVoice.MAN_DIALOG_BRIGHT - 남성 다이얼로그
	 * SpeechVoice.MAN_READ_CALM - 남성 보이스
	 * SpeechVoice.WOMAN_DIALOG_BRIGHT - 여성 다이얼로그
	 * SpeechVoice.WOMAN_READ_CALM - 여성 보이스
	 * </pre>
	 * 
	 * @param mSpeechVoice
	 */
	public void setSpeechVoice(String mSpeechVoice) {
		this.mSpeechVoice = mSpeechVoice;
	}

	/**
	 * 재생 속도 지정
	 *
	 * @param mSpeechSpeed
	 */
	public void setSpeechSpeed(double mSpeechSpeed) {
		this.mSpeechSpeed = mSpeechSpeed;
	}

	/**
	 * 재생 볼륨 지정 (적용되지 않음)
	 *
	 * @param volume
	 */
	public void setSpeechVolume(double volume) {

	}

	/**
	 * 타임아웃 지정
	 *
	 * @param mTimeout
	 */
	public void setTimeout(int mTimeout) {
		this.mTimeout = mTimeout;
	}

	/**
	 * 서버 지정
	 *
	 * @param mHost
	 * @param mPort
	 */
	public void setServer(String mHost, int mPort) {
		this.mHost = mHost;
		this.mPort = mPort;
	}

	/**
	 * UUID 지정
	 *
	 * @param mUUID
	 */
	public void setUUID(String mUUID) {
		this.mUUID = mUUID;
	}

	/**
	 *
	 * @param mService
	 */
	public void setService(String mService) {
		this.mService = mService;
	}

	/**
	 * @param mReserve1
	 */
	public void setReserve1(String mReserve1) {
		this.mReserve1 = mReserve1;
	}

	/**
	 *
	 * @param mReserve2
	 */
	public void setReserve2(String mReserve2) {
		this.mReserve2 = mReserve2;
	}

	/**
	 * @param mReserve3
	 */
	public void setReserve3(String mReserve3) {
		this.mReserve3 = mReserve3;
	}

	/**
	 * @param mReserve4
	 */
	public void setReserve4(String mReserve4) {
		this.mReserve4 = mReserve4;
	}

	/**
	 * @param mReserve5
	 */
	public void setReserve5(String mReserve5) {
		this.mReserve5 = mReserve5;
	}

	/**
	 * @param mReserve6
	 */
	public void setReserve6(String mReserve6) {
		this.mReserve6 = mReserve6;
	}

	/**
	 * @param mReserve7
	 */
	public void setReserve7(String mReserve7) {
		this.mReserve7 = mReserve7;
	}

	/**
	 * @param mReserve8
	 */
	public void setReserve8(String mReserve8) {
		this.mReserve8 = mReserve8;
	}

	/**
	 * @param mReserve9
	 */
	public void setReserve9(String mReserve9) {
		this.mReserve9 = mReserve9;
	}

	/**
	 * @param mReserve10
	 */
	public void setReserve10(String mReserve10) {
		this.mReserve10 = mReserve10;
	}

	/**
	 * 암호화 사용여부
	 * 
	 * @param mEncryptTextFlag
	 */
	public void setEncryptTextFlag(int mEncryptTextFlag) {
		this.mEncryptTextFlag = mEncryptTextFlag;
	}

	/**
	 * 발음 생성 방식
	 * 
	 * @param mPronMethod
	 */
	public void setPronMethod(int mPronMethod) {
		this.mPronMethod = mPronMethod;
	}

	/**
	 * 종료 리스너
	 *
	 */
	public interface Listener {
		/**
		 * onInactive follows a drained playback queue; onError follows stopping playback.
		 */
		void onInactive();
		void onError(int errorCode, String errorMessage);
	}

	/**
	 * These inner classes only hold constants; being compile-time constants they are reachable as
	 * TextToSpeech.SpeechMode.EMBEDDED without an instance.
	 */
	public class SpeechMode {
		/** 내장형 TTS */
		public static final String EMBEDDED = "ETTS";
		public static final String NEWTONE_TALK_US = "TTS_US";
		public static final String NEWTONE_TALK_HTS = "TTS_HTS";
	}

	public class SpeechVoice {
		/** 남성 다이얼로그 */
		public static final String MAN_DIALOG_BRIGHT = "MAN_DIALOG_BRIGHT";
		/** 남성 음성 */
		public static final String MAN_READ_CALM = "MAN_READ_CALM";
		/** 여성 다이얼로그 */
		public static final String WOMAN_DIALOG_BRIGHT = "WOMAN_DIALOG_BRIGHT";
		/** 여성 음성 */
		public static final String WOMAN_READ_CALM = "WOMAN_READ_CALM";
	}

	public class Language {
		/** 국어 */
		public static final String LANGUAGE_KO = "ko_KR";
		/** 영어 */
		public static final String LANGUAGE_EN = "en_US";
	}

	public class Encoding {
		/** 음성 입력시 Speex를 사용 */
		public static final String SPEECH_SPEEX = "SPEEX";
		/** 음성 입력시 Vorbis를 사용 */
		public static final String SPEECH_VORBIS = "VORBIS";
	}

	public class Server {
		/** 기본 서버 */
		public static final String DEFAULT_HOST = "tts-default.example";
		/** 개발용 서버 */
		public static final String DEV_HOST = "tts-dev.example";
		/** 뉴스 전용 서버 */
		public static final String NEWS_HOST = "tts-news.example";
		/**
		 * Values for setServer; until it is called the fields hold no host and port 0.
		 */
		public static final int DEFAULT_PORT = 30000;
	}


	public class ErrorCode {
		/** 에러 없음 */
		public static final int ERROR_NONE = 0;
		/** 알려오지 않은 Audio 오류 */
		public static final int ERROR_AUDIO = 1;
		/** 알려오지 않은 네트워크 오류 */
		public static final int ERROR_NETWORK = 2;
		/** 네트워크 Timeout */
		public static final int ERROR_NETWORK_TIMEOUT = 3;
		/** 결과 없음 */
		public static final int ERROR_NO_RESULT = 4;
		/** 클라이언트 내부 오류 */
		public static final int ERROR_CLIENT_INETRNAL = 5;

		/** 서버 내부 오류 */
		public static final int ERROR_SERVER_INTERNAL = 6;
		/** 서버 Timeout */
		public static final int ERROR_SERVER_TIMEOUT = 7;
		/** 인증 실패 */
		public static final int ERROR_SERVER_AUTHENTICATION = 8;
		/** 잘못된 텍스트 */
		public static final int ERROR_SERVER_SPEECH_TEXT_BAD = 9;
		/** 제한 초과 */
		public static final int ERROR_SERVER_SPEECH_TEXT_EXCESS = 10;
		/** 사용 불가 서비스 */
		public static final int ERROR_SERVER_UNSUPPORT_SERVICE = 11;
		/** 사용자 사전에 내용이 비어 있음 */
		public static final int ERROR_SERVER_USERDICT_EMPTY = 12;
		/** 허용 요청 수 초과 */
		public static final int ERROR_SERVER_ALLOWED_REQUESTS_EXCESS = 13;
		/** 사용권한 없음 */
		public static final int ERROR_SERVER_SPEECH_TEXT_FORBIDDEN = 14;
	}


	private void setAuthType(int type) { //Auth Type 구분 :  0(Key), 1(KA)
		mAuthType = type;
	}
}
