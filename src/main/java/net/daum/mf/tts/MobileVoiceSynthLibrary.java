package net.daum.mf.tts;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.priveno.speech.tts.TextToSpeech;
import com.kakao.common.KakaoContextService;
import com.kakao.util.helper.SystemInfo;
import com.kakao.util.helper.Utility;

import net.daum.mf.common.PermissionUtils;

public class MobileVoiceSynthLibrary extends Activity {
	private static final String TAG = "MobileVoiceSynthLibrary";

	private static volatile MobileVoiceSynthLibrary instance = null;

	private Context appContext;

	private String mSpeechText;

	private String mSpeechServer = "websrch.voice.search.daum.net";
	private int mSpeechPort = TextToSpeech.Server.DEFAULT_PORT;
	private double mSpeechSpeed = 1.1;
	private String mSpeechVoice = "WOMAN_READ_CALM";
	private TextToSpeech client;

	private String mServiceMode = "TTS_US";

	private Listener mListener = null;
	AudioManager.OnAudioFocusChangeListener afChangeListener;

	public interface Listener {
		void onError(int errCode, String errMsg);

		void onInactive();
	}

	/**
	 * MobileVoiceSynthLibrary 객체 얻어오기
	 * 
	 * @param context
	 *            application context or activity context
	 * @return MobileVoiceSynthLibrary instance
	 */
	public static MobileVoiceSynthLibrary getInstance(Context context) {
		// This is double-checked locking on a volatile field. Only the first caller's context is
		// used; later contexts are ignored.
		if (instance == null) {
			synchronized (MobileVoiceSynthLibrary.class) {
				if (instance == null) {
					instance = new MobileVoiceSynthLibrary(context);
				}
			}
		}

		return instance;
	}

	private MobileVoiceSynthLibrary(Context context) {
		// This runs before appContext is assigned. Field initializers have already run, so
		// initialized starts out false. A null context throws here.
		this.initializeLibrary(context);

		if (context instanceof Application) {
			appContext = context;
		} else {
			appContext = context.getApplicationContext();
		}

		client = TextToSpeech.getInstance();
		client.setServer(mSpeechServer, mSpeechPort);
		client.setService(mServiceMode);
		// The callback reads mListener when it fires, so a listener set later through setListener
		// is still reached.
		client.setListener(new TextToSpeech.Listener() {

			@Override
			public void onError(int errcode, String errorMessage) {

				// Audio focus tied to afChangeListener is released before the caller hears of the
				// error.
				AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
				am.abandonAudioFocus(afChangeListener);

				if (mListener != null) {
					mListener.onError(errcode, errorMessage);
				}
			}

			@Override
			public void onInactive() {

				if (mListener != null) {
					mListener.onInactive();
				}
				Log.d("dev", "onInactive");
			}
		});
	}

	/**
	 * Finalize Library objects.
	 */
	public void finalizeLibrary() {
		TextToSpeech.finalizeLibrary();
		this.initialized = false;
	}

	/**
	 * Initialize Library objects.
	 *
	 * @param context
	 *            application context or activity context.
	 */
	public boolean initializeLibrary(final Context context) {
		if (this.initialized) {
			return true;
		}

		if (context == null) {
			throw new IllegalArgumentException("context must not be null!");
		}

		TextToSpeech.initializeLibrary(context);

		// TextToSpeech is initialized before the permission check. A false return therefore leaves
		// it initialized while this object stays uninitialized, so the next call runs the whole
		// setup again.
		if (!PermissionUtils.checkMandatoryPermission(context, android.Manifest.permission.INTERNET)) {
			return false;
		}

		this.initialized = true;

		return true;
	}

	/**
	 * TTS 기능을 실행시킵니다.
	 * 
	 * @return true : 성공, false : 실패
	 */
	public boolean playTTS() {

		String apiKey = "";

		KakaoContextService contextService = KakaoContextService.getInstance();
		contextService.initialize(appContext);

		String phase = contextService.phaseInfo().phase().name().toLowerCase();
		// The version here must match getVersion.
		String kakaoAgent = SystemInfo.getKAHeader() + " newtoneInHouseSdk/1.6.3 phase/" + phase;
		// The app key is read from manifest metadata on every play and also kept in appKey.
		apiKey = appKey = Utility.getMetadata(appContext, "com.kakao.sdk.AppKey");
		client.setAPPKey(apiKey);
		client.setKAheader(kakaoAgent);

		AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

		// All settings are pushed again on every play. Setter calls made between plays take effect
		// on the next play.
		client.setServer(mSpeechServer, mSpeechPort);
		client.setService(mServiceMode);
		client.setSpeechVoice(mSpeechVoice);
		client.setSpeechSpeed(mSpeechSpeed);
		client.setSpeechText(mSpeechText);

		return client.playTTS();
	}

	/**
	 * Set speech text
	 * 
	 * @param text
	 *            TTS string
	 */
	public void setSpeechText(String text) {
		mSpeechText = text;
	}

	/**
	 * Set server
	 * 
	 * @param server
	 *            TTS server hostname
	 * @param port
	 *            TTS server port, default value is 30000
	 */
	public void setServer(String server, int port) {
		mSpeechServer = server;
		mSpeechPort = port;
	}

	/**
	 * Set service
	 * 
	 * @param service
	 *            service mode, default value is TTS_US
	 */
	public void setService(String service) {
		mServiceMode = service;
	}

	/**
	 * Set speech speed
	 * 
	 * @param speed
	 *            speech speed rate, default value is 1.1
	 */
	public void setSpeechSpeed(double speed) {
		mSpeechSpeed = speed;
	}

	/**
	 * Set speech voice
	 * 
	 * @param voice
	 *            speech voice, default value is WOMAN_READ_CALM
	 */
	public void setSpeechVoice(String voice) {
		mSpeechVoice = voice;
	}

	/**
	 * TTS 를 종료합니다.
	 */
	public void cancel() {
		client.cancel();
	}

	public TextToSpeech getClient() {
		return client;
	}

	/**
	 * Library version.
	 * 
	 * @return TTS library version, e.g. 1.6.3
	 */
	public String getVersion() {
		return "1.6.3";
	}

	/**
	 * Check initialization
	 * 
	 * @return if library is initalized, return true.
	 */
	public boolean isInitialized() {
		return this.initialized;
	}

	/**
	 * Check if TTS is running
	 * 
	 * @return TTS is running, return true
	 */
	public boolean isRunning() {
		return client.isRunning();
	}

	/**
	 * Set listener
	 * 
	 * @param listener
	 */
	public void setListener(Listener listener) {
		mListener = listener;
	}

	private boolean initialized = false;
	private String appKey = "";
	
	
	/**
	 * Set API Key. 
	 */
	@Deprecated
	public void setAPIKey(String key) {
		client.setAPIKey(key);
	}
}
