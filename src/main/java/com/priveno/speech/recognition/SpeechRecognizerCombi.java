/*
 * Wraps a native speech recognition engine in a process-wide singleton that holds the request
 * settings, feeds it recorded audio and passes its events to one Listener. getInstance creates the
 * object once and attaches a SpeechReader to the SpeechReaderManager. initializeLibrary must run
 * first so the shared Context is set before startListening or the Bluetooth helpers use it.
 * startListening starts the native session and, only if that succeeds, the audio reader, whose
 * buffers go to addSpeech. Energy, partial and confidence-bearing final results are posted through
 * a Handler, while the other callbacks run directly on the calling thread.
 */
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
 * Every public entry point works on the single saved instance, so all settings persist between
 * sessions until a setter overwrites them.
 */
public class SpeechRecognizerCombi {
    /**
     * Carries a final result's texts and their confidence values together, so both fit in the
     * single obj slot of one Handler Message.
     */
    final class FinalResultConf {
        String[] texts;
        int[] intAryConf;

        FinalResultConf() {

        }
    }

    /**
     * Unwraps the messages posted by the handleOn* methods. Each cast must match the type the
     * poster put in obj: an autoboxed Integer, a String, or a FinalResultConf. Unknown what codes
     * fall through and are dropped.
     */
    final class SpeechEventHandler extends Handler{
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SpeechRecognizerCombi.EVENT_ENERGY:
                    handleEventEnergy((Integer)msg.obj);
                    break;
                case SpeechRecognizerCombi.EVENT_PARTIAL:
                    handleEventPartial((String)msg.obj);
                    break;
                case SpeechRecognizerCombi.EVENT_FINAL:
                    handleEventFinal((FinalResultConf)msg.obj);
                    break;
            }

        }
    };

    /**
     * onEnergyChanged, onPartialResult and onFinalResultConf arrive through SpeechEventHandler.
     * onReady, onBeginPointDetect, onEndPointDetect, onFinalResult, onInactive and onError are
     * called directly on whatever thread triggers them.
     */
    public interface Listener {
        void onReady();
        void onBeginPointDetect();
        void onEndPointDetect();
        void onPartialResult(String text);
        void onFinalResult(String[] strings);
        void onFinalResultConf(String[] strings, int[] intConfs);
        void onEnergyChanged(int energy);
        void onInactive();
        void onError(int error, String errorMessage);
    }

    /**
     * Integer codes that can be passed to Listener.onError. Zero means no error. The comments
     * split the rest into client-side and server-side groups.
     */
    public class ErrorCode {
        // NO ERROR
        public static final int ERROR_NONE                         = 0;

        // CLIENT ERROR
        public static final int ERROR_AUDIO                        = 1;
        public static final int ERROR_NETWORK                      = 2;
        public static final int ERROR_NETWORK_TIMEOUT              = 3;
        public static final int ERROR_NO_RESULT                    = 4;
        public static final int ERROR_CLIENT_INETRNAL              = 5;

        // SERVER ERROR
        public static final int ERROR_SERVER_INTERNAL              = 6;
        public static final int ERROR_SERVER_TIMEOUT               = 7;
        public static final int ERROR_SERVER_AUTHENTICATION        = 8;
        public static final int ERROR_SERVER_SPEECH_TEXT_BAD       = 9;
        public static final int ERROR_SERVER_SPEECH_TEXT_EXCESS    = 10;
        public static final int ERROR_SERVER_UNSUPPORT_SERVICE     = 11;
        public static final int ERROR_SERVER_USERDICT_EMPTY        = 12;
        public static final int ERROR_SERVER_ALLOWED_REQUESTS_EXCESS       = 13;
        public static final int ERROR_SERVER_SPEECH_TEXT_FORBIDDEN = 14;
        public static final int ERROR_AUDIO_DATA_WAIT_TIMEOUT	   = 15;
        public static final int ERROR_SERVER_WAKEUP_NO_RESULT	   = 16;
        public static final int ERROR_SERVER_OBSOLETE_SERVICE = 17;
    }

    /**
     * Audio encoding names accepted as text. The default setting is RAW.
     */
    public class Encoding {
        public static final String SPEECH_ADPCM = "ADPCM";
        public static final String SPEECH_RAW = "RAW";
        public static final String SPEECH_SPEEX = "SPEEX";
    }

    /**
     * Locale strings for setLanguage. The default setting is Korean.
     */
    public class Language {
        public static final String LANGUAGE_EN = "en_US";
        public static final String LANGUAGE_JA = "ja_JP";
        public static final String LANGUAGE_KO = "ko_KR";
    }

    /**
     * Message what codes dispatched by SpeechEventHandler.handleMessage.
     */
    private static final int EVENT_ENERGY 	= 0;
    private static final int EVENT_PARTIAL 	= 1;
    private static final int EVENT_FINAL 	= 2;
    private static final String TAG = "SpeechRecognizerCombi";

    /**
     * Set only after LibraryLoader succeeds, so a failed load is retried on the next
     * initializeLibrary call.
     */
    private static boolean         		isLibraryLoaded;
    /**
     * The singleton returned by every getInstance overload and checked by finalizeLibrary. It is
     * never cleared here.
     */
    private static SpeechRecognizerCombi 	mSavedSpeechRecognizer;

    private String  mHost           = "";
    private int     mPort           = 0;
    /**
     * Timeout in milliseconds, 5 * 1000 = 5000 by default.
     */
    private int     mTimeout        = 5 * 1000;
    private int     mRecordSpeechInterval   = 20;
    private int     mSendSpeechInterval     = 100;
    private int     mRecognitionInterval    = 20;
    private String  mApiKey         = "unknown";
    private String  mAppID          = "unknown";
    private String  mAppKey         = "unknown";
    /**
     * Language and encoding defaults come from the nested constant classes.
     */
    private String  mLanguage       = SpeechRecognizerCombi.Language.LANGUAGE_KO;
    private String  mEncoding       = SpeechRecognizerCombi.Encoding.SPEECH_RAW;
    /**
     * The default matches the name that setService gives to "COMBI" and "DOUBLE", so
     * startListening sets combi_flag unless setService picked another service.
     */
    private String  mService        = "DOUBLEDICTATION";
    /**
     * True while a DOUBLEDICTATION session still awaits its first end point. Set in startListening
     * and cleared by handleOnEndPointDetect.
     */
    private boolean combi_flag      = false;
    private String  mUUID           = "unknown";
    /**
     * Device hardware name and an OS string such as "Android-" followed by the release number,
     * both taken from Build when the singleton is created.
     */
    private String  mModel          = Build.HARDWARE;
    private String  mOS             = "Android" + "-" + Build.VERSION.RELEASE;

    private String  mUserDict       = "";
    private String  mPingpongDictPath       = "";
    private String  mPingpongConfPath       = "";

    private int     mPingpongConfFlag       = 0;
    private String  mReserve1       = "";
    private String  mReserve2       = "";
    private String  mReserve3       = "";
    private String  mReserve4       = "";
    private String  mReserve5       = "";
    private String  mReserve6       = "";
    private String  mReserve7       = "";
    private String  mReserve8       = "";
    private String  mReserve9       = "";
    /**
     * Holds the text "true" or "false". setVAD and setReserve10 both write this field, so the
     * later call wins.
     */
    private String  mReserve10       = "false";
    private String  mKakaoAK        = "";
    private String  mKA		        = "";
    /**
     * Becomes 1 when setKAheader is called and can be overwritten through setAuthType.
     */
    private int     mAuthType       = 0;
    private String  mWakeUpWord     = "";
    private int     mRecordingFlag  = 0;
    private String  mRecordingPath  = "";
    private int     mEncryptTextFlag        = 0;
    private String  mNBest                  = "nbest";
    /**
     * Sample rate in Hz. setSampleRate also passes it to the reader manager.
     */
    private int     mSampleRate     = 16000;
    private int     mNBestConfCut   = 0;

    // audio state saved before switching to bluetooth SCO
    static int      oldAudioMode;
    static int      oldRingerMode;
    static boolean  isSpeakerPhoneOn;
    /**
     * Application context saved by initializeLibrary. checkBluetoothAndInit, releaseBluetooth and
     * startListening dereference it, so they need initializeLibrary to have been called first with
     * a non-null context.
     */
    private static Context  mContextGet;

    private Listener mListener = null;
    private SpeechReaderManager		mSpeechReaderManager = new SpeechReaderManager();
    private SpeechReader            mSpeechReader = null;
    private PipedStreamContainer	mPipedStreamContainer = null;
    private SpeechEventHandler		mSpeechEventHandler;

    /**
     * Private so instances come only from getInstance. Connects reader manager events to this
     * recognizer before any reader is attached.
     */
    private SpeechRecognizerCombi(){
        // onStart goes straight to the listener's onReady. Recorder failures become an onError
        // with a fixed message after the reader is cancelled.
        mSpeechReaderManager.setListener(new SpeechReaderManager.Listener() {
            public void onStart() {
                if (mListener != null)
                    mListener.onReady();
            }

            public void onError(int error){
                handleOnError(error, "failed AudioRecorder");
            }

            // Every recorded buffer goes straight to the native engine.
            public void onRecord(short[] buffer){
                addSpeech(buffer);
            }

            public void onStop(){
            }

            // The cast truncates toward zero, so -42.7 dB is reported as -42 through the energy
            // message.
            public void onAmplitudeChanged(double db){
                handleOnEnergyChanged((int) db);
            }
        });

        // Handler() binds to the Looper of the thread that first calls getInstance. Posted
        // listener callbacks run on that thread, and the constructor throws if the thread has no
        // Looper.
        mSpeechEventHandler = new SpeechEventHandler();
    }

    /**
     * When Bluetooth is enabled, records the current audio mode, ringer mode and speakerphone
     * state in the static fields, then routes audio through SCO with speakerphone off. When it is
     * disabled, forces normal mode and turns SCO off.
     */
    public void checkBluetoothAndInit()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
        {
            Log.d(TAG, "no bluetooth supported");
        }
        else
        {
            if(mBluetoothAdapter.isEnabled()==false)
            {
                // The disabled branch makes sure any earlier SCO routing is not left active.
                AudioManager am = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_NORMAL);
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
            else
            {
                AudioManager am = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
                oldAudioMode = am.getMode();
                oldRingerMode = am.getRingerMode();
                isSpeakerPhoneOn= am.isSpeakerphoneOn();
                am.setSpeakerphoneOn(false);
                // call before bluetooth on..
                am.setBluetoothScoOn(true);
                am.startBluetoothSco();
            }
        }
    }

    /**
     * With Bluetooth enabled, puts back the speakerphone state saved by checkBluetoothAndInit and
     * stops SCO. With it disabled, it does the same reset as checkBluetoothAndInit's disabled
     * branch.
     */
    public void releaseBluetooth()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
        {
            Log.d(TAG, "no bluetooth supported");
        }
        else
        {
            if(mBluetoothAdapter.isEnabled()==false)
            {
                AudioManager am = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_NORMAL);
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
            else
            {
                AudioManager am = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
                // Restores the saved speakerphone state, so checkBluetoothAndInit must have run
                // earlier in the process; otherwise the static field still holds its default of
                // false.
                am.setSpeakerphoneOn(isSpeakerPhoneOn);
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
        }
    }

    /**
     * Native bridge. addSpeech receives audio from the reader manager's onRecord, and
     * startListeningJNI receives the app's PackageInfo.
     */
    private native int	addSpeech(short[] buffer);
    private native boolean 	cancelJNI();
    private native int 		getRecvDataSizeSessionJNI();
    private native int 		getSentDataSizeSessionJNI();
    private native boolean 	isRunningJNI();
    private native void		joinJNI();
    private native void 	sendSpeechLoggingJNI();

    private native boolean 	startListeningJNI(PackageInfo packageInfo);
    private native boolean 	stopListeningJNI();

    public static native String getSessionID();
    public static native String getVersion();

    private void 	handleEventEnergy(int energy) {
        if(mListener != null)
            mListener.onEnergyChanged(energy);
    }

    /**
     * A FinalResultConf leads only to onFinalResultConf. The plain onFinalResult is called only
     * from handleOnFinalResult.
     */
    private void 	handleEventFinal(FinalResultConf fResultConf) {
        String[] strings =  fResultConf.texts;
        int[] intConfs = fResultConf.intAryConf;

        if(mListener != null)
            mListener.onFinalResultConf(strings, intConfs);
    }

    private void 	handleEventPartial(String partialResult) {
        if(mListener != null)
            mListener.onPartialResult(partialResult);
    }

    private void 	handleOnBeginPointDetect() {
        if(mListener != null)
            mListener.onBeginPointDetect();
    }

    /**
     * In a DOUBLEDICTATION session the first end point only notifies the listener and clears the
     * flag, so recording goes on. Any later end point, or any end point in another service, stops
     * the reader before notifying. Example: flag true → notify and set false; next end point →
     * stop and notify.
     */
    private void 	handleOnEndPointDetect() {
        if (combi_flag) {
            if(mListener != null)
                mListener.onEndPointDetect();
            combi_flag = false;
        } else {
            // AudioRecord stop
            if(mSpeechReaderManager != null) {
                mSpeechReaderManager.stop();
            }
            if(mListener != null)
                mListener.onEndPointDetect();
        }
    }

    private void 	handleOnEnergyChanged(int energy) {
        // The listener is checked before posting, but the callback runs later on the handler
        // thread. The energy int is autoboxed to Integer in obj.
        if(mListener != null)
            mSpeechEventHandler.sendMessage( mSpeechEventHandler.obtainMessage(EVENT_ENERGY, energy) );
    }

    /**
     * The reader is cancelled before the listener hears of the error, so audio capture has already
     * ended by the time onError runs.
     */
    private void 	handleOnError(int error, String errorMessage) {
        if(mSpeechReaderManager != null) {
            mSpeechReaderManager.cancel();
        }
        if(mListener != null)
            mListener.onError(error, errorMessage);
    }

    private void 	handleOnFinalResult(String[] strings) {
        if(mListener != null)
            mListener.onFinalResult(strings);
    }

    private void 	handleOnFinalResultConf(String[] strings, int[] intConf) {
        // The pair is wrapped so one Message can carry both arrays to handleEventFinal.
        FinalResultConf result = new FinalResultConf();
        result.texts = strings;
        result.intAryConf = intConf;
        if(mListener != null)
            mSpeechEventHandler.sendMessage( mSpeechEventHandler.obtainMessage(EVENT_FINAL, result) );
    }

    /**
     * Stops the reader, waits about 10 ms, then calls onInactive. An interrupted sleep is ignored
     * and the callback still runs.
     */
    private void 	handleOnInactive() {
        if(mSpeechReaderManager != null) {
            mSpeechReaderManager.stop();
        }

        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
        if(mListener != null)
            mListener.onInactive();
    }

    private void    handleOnReady() {
        // No callback for the handleOnReady()
    }

    private void 	handleOnPartialResult(String partialResult) {
        if(mListener != null)
            mSpeechEventHandler.sendMessage( mSpeechEventHandler.obtainMessage(EVENT_PARTIAL, partialResult) );
    }

    /**
     * Only calls the native cancel. The reader manager is left as is here.
     */
    public boolean 	cancel() {
        return cancelJNI();
    }

    /**
     * Any non-null context replaces the saved one, even when the library is already loaded. A null
     * context keeps the previous one. Returns true at once for an already loaded library, so
     * LibraryLoader runs at most until its first success.
     */
    public static boolean 		initializeLibrary(Context context){
        if (context != null)
            mContextGet = context;

        if(isLibraryLoaded){
            return true;
        }

        if (LibraryLoader.initializeLibrary()) {
            isLibraryLoaded = true;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Does nothing unless the singleton exists and its native session reports running. If it is
     * running, stopListening comes first and then join.
     */
    public static void finalizeLibrary(){
        if(mSavedSpeechRecognizer != null && mSavedSpeechRecognizer.isRunning()) {
            mSavedSpeechRecognizer.stopListening();
            mSavedSpeechRecognizer.join();
        }
    }

    public int 		getRecvDataSizeSession() {
        return getRecvDataSizeSessionJNI();
    }

    public int 		getSentDataSizeSession() {
        return getSentDataSizeSessionJNI();
    }

    /**
     * Creates the singleton on first use. Every call attaches a new AndroidSpeechReader, replacing
     * any reader set by an earlier call. mPipedStreamContainer is left as it was.
     */
    public static SpeechRecognizerCombi 	getInstance() {
        if(mSavedSpeechRecognizer == null){
            mSavedSpeechRecognizer = new SpeechRecognizerCombi();
        }

        mSavedSpeechRecognizer.mSpeechReader = new AndroidSpeechReader();
        mSavedSpeechRecognizer.mSpeechReaderManager.setAudioReader(mSavedSpeechRecognizer.mSpeechReader);

        return mSavedSpeechRecognizer;
    }

    /**
     * Same as getInstance(), but with the caller's reader. A previously set PipedStreamContainer
     * stays in place.
     */
    public static SpeechRecognizerCombi 	getInstance(SpeechReader speechReader) {
        if(mSavedSpeechRecognizer == null){
            mSavedSpeechRecognizer = new SpeechRecognizerCombi();
        }

        mSavedSpeechRecognizer.mSpeechReader = speechReader;
        mSavedSpeechRecognizer.mSpeechReaderManager.setAudioReader(speechReader);

        return mSavedSpeechRecognizer;
    }

    /**
     * The only overload that sets mPipedStreamContainer, and it replaces any earlier value,
     * including with null.
     */
    public static SpeechRecognizerCombi 	getInstance(SpeechReader speechReader, PipedStreamContainer pipedStreamContainer) {
        if(mSavedSpeechRecognizer == null){
            mSavedSpeechRecognizer = new SpeechRecognizerCombi();
        }

        mSavedSpeechRecognizer.mSpeechReader = speechReader;
        mSavedSpeechRecognizer.mSpeechReaderManager.setAudioReader(speechReader);
        mSavedSpeechRecognizer.mPipedStreamContainer = pipedStreamContainer;

        return mSavedSpeechRecognizer;
    }

    public boolean 	isRunning() {
        return isRunningJNI();
    }

    public void 	join() {
        joinJNI();
    }

    public void 	sendSpeechLogging() {
        sendSpeechLoggingJNI();
    }

    public void 	setAPIKey(String APIKey) {
        mApiKey = APIKey;
    }

    public void 	setAPPKey(String APPKey) {
        mKakaoAK = APPKey;
    }

    public void 	setAuthType(int authType) {
        mAuthType = authType;
    }

    // sets the KA header value and switches the auth type to 1
    public void 	setKAheader(String KA) {
        mKA = KA;
        setAuthType(1);
    }

    public void 	setEncryptTextFlag(int EncryptTextFlag)
    {
        mEncryptTextFlag = EncryptTextFlag;
    }

    public void 	setLanguage(String language)
    {
        mLanguage = language;
    }

    public void 	setListener(Listener listener) {
        mListener = listener;
    }

    public void 	setNBest(String nbest)
    {
        mNBest = nbest;
    }

    public void 	setNBestConfCut(int conf)
    {
        mNBestConfCut = conf;
    }

    public void 	setPingpongConfFlag(int flag)
    {
        mPingpongConfFlag = flag;
    }
    public void 	setPingpongConfPath(String path)
    {
        mPingpongConfPath = path;
    }
    public void 	setPingpongDictPath(String path)
    {
        mPingpongDictPath = path;
    }

    public void 	setRecognitionInterval(int interval) {
        mRecognitionInterval = interval;
    }

    public void 	setRecordSpeechInterval(int interval) {
        mRecordSpeechInterval = interval;
    }

    public void setRecordingFlag(int RecordingFlag)
    {
        mRecordingFlag = RecordingFlag;
    }

    /**
     * Creates the directory tree when it does not exist. A failed mkdirs is only logged, and the
     * path is stored anyway.
     */
    public void setRecordingPath(String RecordingPath)
    {
        File dir = new File(RecordingPath);

        if(!dir.exists()) {
            boolean result = dir.mkdirs();
            if(result == false)
                Log.e(TAG, "setRecordingPath() - create directory failed");
        }

        mRecordingPath = RecordingPath;
    }

    public void 	setReserve1(String strReserve)
    {
        mReserve1 = strReserve;
    }

    public void 	setReserve10(String strReserve)
    {
        mReserve10 = strReserve;
    }

    public void 	setReserve2(String strReserve)
    {
        mReserve2 = strReserve;
    }

    public void 	setReserve3(String strReserve)
    {
        mReserve3 = strReserve;
    }

    public void 	setReserve4(String strReserve)
    {
        mReserve4 = strReserve;
    }

    public void 	setReserve5(String strReserve)
    {
        mReserve5 = strReserve;
    }

    public void 	setReserve6(String strReserve)
    {
        mReserve6 = strReserve;
    }

    public void 	setReserve7(String strReserve)
    {
        mReserve7 = strReserve;
    }

    public void 	setReserve8(String strReserve)
    {
        mReserve8 = strReserve;
    }

    public void 	setReserve9(String strReserve)
    {
        mReserve9 = strReserve;
    }

    /**
     * Turns alias names into the canonical service name; for example "SERVICE_WEB" and "SEARCH"
     * become "WEB", and "COMBI" becomes "DOUBLEDICTATION". Any other string is stored unchanged. A
     * null argument throws NullPointerException from the string switch.
     */
    public void 	setService(String service) {
        switch (service){
            case "COMBI" :
            case "DOUBLE" :
                mService = "DOUBLEDICTATION";
                break;
            case "SEARCH" :
            case "WEB" :
            case "SERVICE_WEB" :
                mService = "WEB";
                break;
            case "WAKEUP" :
            case "SERVICE_WAKEUP" :
                mService = "WAKEUP";
                break;
            case "LOCAL" :
            case "SERVICE_LOCAL" :
                mService = "LOCAL";
                break;
            case "DICTATION" :
            case "SERVICE_DICTATION" :
                mService = "DICTATION";
                break;
            case "EWORD" :
            case "SERVICE_EIWR" :
            case "EIWR" :
                mService = "EWORD";
                break;
            case "WORD" :
            case "SERVICE_IWR" :
                mService = "WORD";
                break;
            case "KAKAO" :
                mService = "KAKAO";
                break;
            case "TEST" :
            case "SERVICE_TEST" :
                mService = "TEST";
                break;
            case "KIDSAPP" :
            case "SERVICE_KIDSAPP" :
                mService = "KIDSAPP";
                break;
            case "LGUP_DICTATION" :
                mService = "LGUP_DICTATION";
                break;
            case "LGUP_PHNNUM" :
                mService = "LGUP_PHNNUM";
                break;
            case "LGUP_WORD" :
                mService = "LGUP_WORD";
                break;
            default:
                mService = service;
        }
    }

    public void 	setServer(String host, int port) {
        mHost = host;
        mPort = port;
    }

    /**
     * Also pushes the rate to the reader manager, so it should be set before startListening starts
     * recording.
     */
    public void 	setSampleRate(int sampleRate)
    {
        mSampleRate = sampleRate;
        mSpeechReaderManager.setSamplingRate(mSampleRate);
    }

    public void 	setSendSpeechInterval(int interval) {
        mSendSpeechInterval = interval;
    }

    public void 	setTimeout(int millisecond) {
        mTimeout = millisecond;
    }

    public void setUserDict(String userDict) {
        mUserDict = userDict;
    }

    // User identifier
    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    /**
     * Stores the flag as text in mReserve10, overwriting any value given to setReserve10.
     */
    public void 	setVAD(boolean bVAD) {
        if (bVAD == true)
            mReserve10 = "true";
        else if (bVAD == false)
            mReserve10 = "false";
    }

    /**
     * Each alias group maps to one canonical wake-up phrase. Unrecognized input falls to the
     * default phrase, so every branch stores a non-empty value and any non-null argument returns
     * true.
     */
    public boolean 	setWakeUpWord(String wakeupword) {
        switch (wakeupword){
            case "KAKAOMINI" :
            case "카카오미니" :
            case "kakaomini" :
                mWakeUpWord = "카카오미니";
                break;
            case "카카오야" :
            case "KAKAOYA":
            case "kakaoya":
                mWakeUpWord = "카카오야";
                break;
            case "헤이 카카오" :
            case "HEYKAKAO":
            case "heykakao":
                mWakeUpWord = "헤이 카카오";
                break;
            case "카카오" :
            case "KAKAO" :
            case "kakao" :
                mWakeUpWord = "카카오";
                break;
            default :
                mWakeUpWord = "헤이 카카오";
                break;
        }

        return !mWakeUpWord.equals("");
    }

    /**
     * Returns true only when the native session starts, and only then is the reader manager
     * started. A missing package or a native failure returns false with recording never started.
     */
    public boolean startListening()
    {
        try {
            mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0);

            // The PackageInfo for this app is handed to the native start call. Both lookups throw
            // NameNotFoundException if the package cannot be found.
            PackageInfo packageInfoForNative = mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0);
                
            // The flag is set before the native start, so handleOnEndPointDetect sees it for this
            // session. It is cleared here for other services.
            combi_flag = mService.equals("DOUBLEDICTATION");

            if(startListeningJNI(packageInfoForNative)) {
                mSpeechReaderManager.start();
                return true;
            }

            Log.e(TAG, "startListening() - startListeningJNI: false");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "startListening() - NameNotFoundException");
        }

        return false;
    }

    /**
     * Only asks the native session to stop. The reader manager is stopped elsewhere, through the
     * end-point or inactive handlers.
     */
    public boolean 	stopListening() {
        return stopListeningJNI();
    }
}
