/*
 * Wraps a native speech-recognition engine behind one process-wide instance. initializeLibrary
 * must run first: it stores the Context and loads the native library, and getInstance then creates
 * or reuses the shared object and sets its audio source. startListening starts the native session
 * and, only if that succeeds, starts the SpeechReaderManager, whose onRecord callback passes each
 * recorded buffer to native addSpeech. Energy, partial and final-with-confidence events go through
 * a Handler, so the Listener gets them on that Handler's thread. Errors, end point and inactive
 * events call the Listener directly after stopping or cancelling recording. Settings are plain
 * fields that setters fill before a session.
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
 * The constructor is private, so every caller goes through a static getInstance overload and
 * shares the one object kept in mSavedSpeechRecognizer.
 */
public class SpeechRecognizer {

    private static final String TAG = "SpeechRecognizer";
    /**
     * These three codes are the Message.what values that SpeechEventHandler switches on, so each
     * must be distinct.
     */
    private static final int EVENT_ENERGY = 0;
    private static final int EVENT_PARTIAL = 1;
    private static final int EVENT_FINAL = 2;
    /**
     * Assigned only inside the getInstance overloads; finalizeLibrary stops its session but keeps
     * the reference.
     */
    private static SpeechRecognizer mSavedSpeechRecognizer = null;
    /**
     * These statics are filled by checkBluetoothAndInit on the Bluetooth-enabled branch;
     * releaseBluetooth puts back only the speakerphone flag, which defaults to false if init never
     * ran.
     */
    static boolean isSpeakerPhoneOn = false;
    static int oldAudioMode;
    static int oldRingerMode;

    private String mHost = "";
    private int mPort = 0;
    private int mTimeout = 5000;
    private int mRecordSpeechInterval = 20;
    private int mSendSpeechInterval = 100;
    private int mRecognitionInterval = 20;
    private String mApiKey = "unknown";
    private String mAppID = "unknown";
    private String mAppKey = "unknown";
    private String mLanguage = Language.LANGUAGE_KO;
    private String mEncoding = Encoding.SPEECH_RAW;
    private String mService = "DICTATION";
    private String mUUID = "unknown";
    private String mModel = Build.HARDWARE;
    private String mOS = "Android-" + Build.VERSION.RELEASE;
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
    /**
     * Holds "true" or "false" as text; setVAD writes one of these, while setReserve10 accepts any
     * string.
     */
    private String mReserve10 = "false";
    private String mKakaoAK = "";
    private String mKA = "";
    private int mAuthType = 0;
    private String mWakeUpWord = "";
    /**
     * Static and set only by initializeLibrary; startListening, checkBluetoothAndInit and
     * releaseBluetooth dereference it, so calling them before initializeLibrary with a non-null
     * Context throws NullPointerException.
     */
    private static Context mContextGet;
    private int mRecordingFlag = 0;
    private String mRecordingPath = "";
    private int mEncryptTextFlag = 0;
    private String mNBest = "nbest";
    /**
     * The 16000 default is not pushed to mSpeechReaderManager by the constructor; only
     * setSampleRate updates both this field and the manager.
     */
    private int mSampleRate = 16000;
    private Listener mListener = null;
    private int mNBestConfCut = 0;

    private SpeechReaderManager mSpeechReaderManager;
    private SpeechReader mSpeechReader;
    private SpeechEventHandler mSpeechEventHandler;
    private static boolean isLibraryLoaded = false;
    /**
     * Only the three-argument getInstance writes this; the other overloads leave whatever value an
     * earlier call stored.
     */
    private PipedStreamContainer mPipedStreamContainer = null;

    private SpeechRecognizer() {
        mSpeechReaderManager = new SpeechReaderManager();
        mSpeechReader = null;
        // Bridges recorder events into this class: start becomes onReady, failures become
        // handleOnError, amplitude goes through the Handler, and raw buffers go to the native
        // engine.
        mSpeechReaderManager.setListener(new SpeechReaderManager.Listener() {
            @Override
            public void onStart() {
                if (mListener != null) {
                    mListener.onReady();
                }
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onError(int errorCode) {
                // Recorder failures take the same path as other errors, so the manager is
                // cancelled before the Listener hears of it. The error code is passed through
                // unchanged with a fixed message.
                handleOnError(errorCode, "failed AudioRecorder");
                Log.d(TAG, "onError : " + errorCode);
            }

            @Override
            public void onAmplitudeChanged(double amplitude) {
                // The cast truncates toward zero: an amplitude of 37.9 is reported as 37.
                handleOnEnergyChanged((int) amplitude);
            }

            @Override
            public void onRecord(short[] buffer) {
                // Each buffer goes straight to the native session on the recorder's callback
                // thread; the int result is ignored.
                addSpeech(buffer);
            }
        });
        // A Handler built with no Looper argument binds to the constructing thread's Looper. The
        // first getInstance call must therefore run on a thread that has one, such as the main
        // thread, or the constructor throws.
        mSpeechEventHandler= new SpeechEventHandler();
    }

    /**
     * Does nothing when no instance exists or no session is running. Otherwise it asks the session
     * to stop, then blocks in join until the native side finishes. The library stays loaded and
     * isLibraryLoaded stays true.
     */
    public static void finalizeLibrary() {
        if (mSavedSpeechRecognizer != null && mSavedSpeechRecognizer.isRunning()) {
            mSavedSpeechRecognizer.stopListening();
            mSavedSpeechRecognizer.join();
        }
    }

    /**
     * Even when the instance already exists, each call installs a fresh AndroidSpeechReader.
     * Calling this during a session therefore replaces the shared object's audio source.
     */
    public  static SpeechRecognizer getInstance() {
        if (mSavedSpeechRecognizer == null) {
            mSavedSpeechRecognizer = new SpeechRecognizer();
        }
        mSavedSpeechRecognizer.mSpeechReader= new AndroidSpeechReader();
        mSavedSpeechRecognizer.mSpeechReaderManager.setAudioReader(mSavedSpeechRecognizer.mSpeechReader);

        return mSavedSpeechRecognizer;
    }

    /**
     * Same singleton reuse, but with a caller-supplied reader; mPipedStreamContainer keeps its
     * previous value.
     */
    public  static SpeechRecognizer getInstance(SpeechReader speechReader) {
        if (mSavedSpeechRecognizer == null) {
            mSavedSpeechRecognizer = new SpeechRecognizer();
        }
        mSavedSpeechRecognizer.mSpeechReader = speechReader;
        mSavedSpeechRecognizer.mSpeechReaderManager.setAudioReader(speechReader);
        return mSavedSpeechRecognizer;
    }

    public static SpeechRecognizer getInstance(SpeechReader speechReader, PipedStreamContainer pipedStreamContainer) {
        if (mSavedSpeechRecognizer == null) {
            mSavedSpeechRecognizer = new SpeechRecognizer();
        }
        mSavedSpeechRecognizer.mSpeechReader = speechReader;
        mSavedSpeechRecognizer.mSpeechReaderManager.setAudioReader(speechReader);
        mSavedSpeechRecognizer.mPipedStreamContainer = pipedStreamContainer;
        return mSavedSpeechRecognizer;
    }

    /**
     * onReady, onError, onEndPointDetect, onInactive, onBeginPointDetect and onFinalResult are
     * called on whichever thread raised the event. onEnergyChanged, onPartialResult and
     * onFinalResultConf arrive on the SpeechEventHandler thread.
     */
    public interface Listener {
        void onReady();

        void onEndPointDetect();

        void onInactive();

        void onError(int nErrCode, String strMsg);

        void onPartialResult(String partialResult);

        void onFinalResult(String[] nBestResults);

        void onEnergyChanged(int nEnergy);

        void onBeginPointDetect();
        
        void onFinalResultConf(String[] sentences, int[] confidences);
    }

    /**
     * Numeric codes for Listener.onError; reachable as SpeechRecognizer.ErrorCode.ERROR_AUDIO and
     * so on without an instance.
     */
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

    /**
     * Locale strings accepted by setLanguage; LANGUAGE_KO is the field default.
     */
    public class Language {
        public static final String LANGUAGE_KO = "ko_KR";
        public static final String LANGUAGE_EN = "en_US";
        public static final String LANGUAGE_JA = "ja_JP";
    }

    /**
     * Encoding names; the mEncoding default is SPEECH_RAW, and no setter for it is shown here.
     */
    public class Encoding {
        public static final String SPEECH_RAW = "RAW";
        public static final String SPEECH_ADPCM = "ADPCM";
        public static final String SPEECH_SPEEX = "SPEEX";
    }

    /**
     * Logs and returns when the device has no Bluetooth adapter. With Bluetooth on, it saves the
     * current mode, ringer and speakerphone state into the statics, turns the speakerphone off and
     * routes audio over SCO. With Bluetooth off, it resets the mode to normal and turns SCO off.
     */
    public void checkBluetoothAndInit() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "no bluetooth supported");
            return;
        }
        if (mBluetoothAdapter.isEnabled()) {
            AudioManager audioManager = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
            oldAudioMode = audioManager.getMode();
            oldRingerMode = audioManager.getRingerMode();
            isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        } else {
            AudioManager audioManager = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }

    /**
     * Mirrors checkBluetoothAndInit: when Bluetooth is on, it restores the saved speakerphone flag
     * and turns SCO off. When Bluetooth is off, it does the same reset as the init's off branch.
     */
    public void releaseBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "no bluetooth supported");
            return;
        }
        if (mBluetoothAdapter.isEnabled()) {
            AudioManager audioManager = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(isSpeakerPhoneOn);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        } else {
            AudioManager audioManager = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }

    /**
     * Stores the value and switches the auth type to 1, so a later setAuthType call can override
     * it.
     */
    public void setKAheader(String strKAheader) {
        mKA = strKAheader;
        setAuthType(1);
    }

    /**
     * Tries to create the directory tree up front. A failed mkdirs is only logged, and the path is
     * stored either way.
     */
    public void setRecordingPath(String strRecordingPath) {
        File destDir = new File(strRecordingPath);
        if (!destDir.exists()) {
            if (destDir.mkdirs() == false) {
                Log.e(TAG, "setRecordingPath() - create directory failed");
            }
        }
        mRecordingPath = strRecordingPath;
    }

    /**
     * Keeps the field and the recorder's sampling rate in step; set it before startListening so
     * the manager records at the new rate.
     */
    public void setSampleRate(int nSampleRate) {
        mSampleRate = nSampleRate;
        mSpeechReaderManager.setSamplingRate(nSampleRate);
    }

    public void setServer(String strHost, int nPort) {
        mHost = strHost;
        mPort = nPort;
    }

    /**
     * Maps aliases to one canonical name: "SEARCH" and "SERVICE_WEB" both become "WEB", "COMBI"
     * becomes "DOUBLEDICTATION", and "EIWR" becomes "EWORD". Unknown strings are stored unchanged,
     * and a null argument throws NullPointerException from the string switch.
     */
    public void setService(String strService) {
        switch (strService) {
            case "SERVICE_DICTATION":
            case "DICTATION":
                mService = "DICTATION";
                break;
            case "SERVICE_WEB":
            case "SEARCH":
            case "WEB":
                mService = "WEB";
                break;
            case "SERVICE_LOCAL":
            case "LOCAL":
                mService = "LOCAL";
                break;
            case "EIWR":
            case "SERVICE_EIWR":
            case "EWORD":
                mService = "EWORD";
                break;
            case "SERVICE_TEST":
            case "TEST":
                mService = "TEST";
                break;
            case "SERVICE_WAKEUP":
            case "WAKEUP":
                mService = "WAKEUP";
                break;
            case "DOUBLE":
            case "COMBI":
                mService = "DOUBLEDICTATION";
                break;
            case "SERVICE_IWR":
            case "WORD":
                mService = "WORD";
                break;
            case "KAKAO":
                mService = "KAKAO";
                break;
            case "SERVICE_KIDSAPP":
            case "KIDSAPP":
                mService = "KIDSAPP";
                break;
            case "LGUP_DICTATION":
                mService = "LGUP_DICTATION";
                break;
            case "LGUP_WORD":
                mService = "LGUP_WORD";
                break;
            case "LGUP_PHNNUM":
                mService = "LGUP_PHNNUM";
                break;
            default:
                mService = strService;
                break;
        }
    }

    public void setVAD(boolean bUse) {
        if (bUse)
            mReserve10 = "true";
        else
            mReserve10 = "false";
    }


    /**
     * Looks up this app's own PackageInfo and hands it to the native start. Recording, and with it
     * addSpeech, begins only after the native side returns true. It returns false when the native
     * start refuses or the package lookup throws.
     */
    public boolean startListening() {
        boolean isSucceeded = false;
        try {
            PackageInfo packageInfo = mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0);
            if (startListeningJNI(packageInfo)) {
                mSpeechReaderManager.start();
                isSucceeded = true;
            } else {
                Log.e(TAG, "startListening() - startListeningJNI: false");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "startListening() - NameNotFoundException");
        }
        return isSucceeded;
    }

    public native static String getVersion();

    /**
     * A non-null Context replaces the stored one on every call, even after loading. A null Context
     * keeps the previous one. A successful load is cached, while a false result leaves the flag
     * false, so the next call tries LibraryLoader again.
     */
    public static boolean initializeLibrary(Context contextGet) {
        if (contextGet != null)
            mContextGet = contextGet;
        if (isLibraryLoaded == true)
            return true;

        isLibraryLoaded = LibraryLoader.initializeLibrary();

        return isLibraryLoaded;
    }

    /**
     * This and the following public wrappers forward straight to their native counterparts with no
     * Java-side state change.
     */
    public boolean cancel() {
        return cancelJNI();
    }

    public int getRecvDataSizeSession() {
        return getRecvDataSizeSessionJNI();
    }

    public int getSentDataSizeSession() {
        return getSentDataSizeSessionJNI();
    }

    public static native String getSessionID();

    public boolean isRunning() {
        return isRunningJNI();
    }

    /**
     * Blocks the caller until the native session ends; finalizeLibrary calls it right after
     * stopListening.
     */
    public void join() {
        joinJNI();
    }

    public void sendSpeechLogging() {
        sendSpeechLoggingJNI();
    }

    /**
     * The stored key is kept in mApiKey for the native side; setAPPKey writes a different field.
     */
    @Deprecated
    public void setAPIKey(String strAPIKey) {
        mApiKey = strAPIKey;
    }

    public void setAPPKey(String strAppKey) {
        mKakaoAK = strAppKey;
    }

    /**
     * 0 is the default; setKAheader sets 1.
     */
    public void setAuthType(int nAuthType) {
        mAuthType = nAuthType;
    }

    public void setEncryptTextFlag(int nEncryptFlag) {
        mEncryptTextFlag = nEncryptFlag;
    }

    public void setLanguage(String strLanguage) {
        mLanguage = strLanguage;
    }

    public void setListener(Listener mListener) {
        this.mListener = mListener;
    }

    public void setNBest(String strNBest){
        mNBest = strNBest;
    }

    public void setNBestConfCut(int nCutValue) {
        mNBestConfCut = nCutValue;
    }

    public void setPingpongConfFlag(int mPingpongConfFlag) {
        this.mPingpongConfFlag = mPingpongConfFlag;
    }

    public void setPingpongConfPath(String mPingpongConfPath) {
        this.mPingpongConfPath = mPingpongConfPath;
    }

    public void setPingpongDictPath(String mPingpongDictPath) {
        this.mPingpongDictPath = mPingpongDictPath;
    }

    public void setRecognitionInterval(int mRecognitionInterval) {
        this.mRecognitionInterval = mRecognitionInterval;
    }

    public void setRecordSpeechInterval(int mRecordSpeechInterval) {
        this.mRecordSpeechInterval = mRecordSpeechInterval;
    }

    public void setRecordingFlag(int mRecordingFlag) {
        this.mRecordingFlag = mRecordingFlag;
    }

    public void setReserve1(String mReserve1) {
        this.mReserve1 = mReserve1;
    }

    public void setReserve10(String mReserve10) {
        this.mReserve10 = mReserve10;
    }

    public void setReserve2(String mReserve2) {
        this.mReserve2 = mReserve2;
    }

    public void setReserve3(String mReserve3) {
        this.mReserve3 = mReserve3;
    }

    public void setReserve4(String mReserve4) {
        this.mReserve4 = mReserve4;
    }

    public void setReserve5(String mReserve5) {
        this.mReserve5 = mReserve5;
    }

    public void setReserve6(String mReserve6) {
        this.mReserve6 = mReserve6;
    }

    public void setReserve7(String mReserve7) {
        this.mReserve7 = mReserve7;
    }

    public void setReserve8(String mReserve8) {
        this.mReserve8 = mReserve8;
    }

    public void setReserve9(String mReserve9) {
        this.mReserve9 = mReserve9;
    }

    public void setSendSpeechInterval(int mSendSpeechInterval) {
        this.mSendSpeechInterval = mSendSpeechInterval;
    }

    public void setTimeout(int mTimeout) {
        this.mTimeout = mTimeout;
    }

    public void setUUID(String mUUID) {
        this.mUUID = mUUID;
    }

    public void setUserDict(String mUserDict) {
        this.mUserDict = mUserDict;
    }

    public void setmWakeUpWord(String mWakeUpWord) {
        this.mWakeUpWord = mWakeUpWord;
    }

    /**
     * Only asks the native session to stop; recording is stopped separately by
     * handleOnEndPointDetect or handleOnInactive.
     */
    public boolean stopListening() {
        return stopListeningJNI();
    }

    /**
     * Receives each recorded buffer from the SpeechReaderManager listener.
     */
    private native int addSpeech(short[] shortAryBuf);

    private native boolean cancelJNI();

    private native int getRecvDataSizeSessionJNI();

    private native int getSentDataSizeSessionJNI();

    private native boolean isRunningJNI();

    private native void joinJNI();

    private native void sendSpeechLoggingJNI();

    private native boolean startListeningJNI(PackageInfo packageInfo);

    private native boolean stopListeningJNI();

    /**
     * Runs on the handler thread. The Listener is checked again because it may have been cleared
     * between posting and delivery.
     */
    private void handleEventEnergy(int nEnergy) {
        if (mListener != null)
            mListener.onEnergyChanged(nEnergy);
    }

    private void handleEventPartial(String strPartialResult) {
        if (mListener != null)
            mListener.onPartialResult(strPartialResult);
    }

    private void handleOnBeginPointDetect() {
        if (mListener != null) {
            mListener.onBeginPointDetect();
        }
    }

    /**
     * Recording stops before the Listener is notified, so no further buffers reach addSpeech after
     * the end point.
     */
    private void handleOnEndPointDetect() {
        if (mSpeechReaderManager != null)
            mSpeechReaderManager.stop();
        if (mListener != null) {
            mListener.onEndPointDetect();
        }
    }

    /**
     * Unpacks the holder built by handleOnFinalResultConf; the two arrays are passed on as
     * received.
     */
    private void handleEventFinal(FinalResultConf resultConf) {
        String[] nBestResults = resultConf.texts;
        int[] intAryConf = resultConf.intAryConf;
        if (mListener != null)
            mListener.onFinalResultConf(nBestResults, intAryConf);
    }


    /**
     * Posting is skipped when no listener is set. The handler side checks the listener again
     * before calling it.
     */
    private void handleOnEnergyChanged(int nEnergy) {
        if (mListener != null) {
            Message msg = mSpeechEventHandler.obtainMessage(EVENT_ENERGY, nEnergy);
            mSpeechEventHandler.sendMessage(msg);
        }

    }

    /**
     * Uses cancel rather than stop, unlike the end-point and inactive paths, then reports the
     * error directly on the calling thread.
     */
    private void handleOnError(int nErrCode, String strMsg) {
        if (mSpeechReaderManager != null)
            mSpeechReaderManager.cancel();
        if (mListener != null) {
            mListener.onError(nErrCode, strMsg);
        }
    }

    private void handleOnFinalResult(String[] nBestResults) {
        if (mListener != null) {
            mListener.onFinalResult(nBestResults);
        }
    }

    /**
     * A Message carries one obj, so the two arrays are bundled into a FinalResultConf;
     * handleEventFinal takes them apart again.
     */
    private void handleOnFinalResultConf(String[] sentences, int[] confidences) {
        FinalResultConf finalResultConf = new FinalResultConf();
        finalResultConf.texts = sentences;
        finalResultConf.intAryConf = confidences;

        if (mListener != null) {
            Message msg = mSpeechEventHandler.obtainMessage(EVENT_FINAL, finalResultConf);
            mSpeechEventHandler.sendMessage(msg);
        }

    }

    /**
     * Stops recording just as at the end point, then reports inactivity directly.
     */
    private void handleOnInactive() {
        if (mSpeechReaderManager != null)
            mSpeechReaderManager.stop();
        if (mListener != null) {
            mListener.onInactive();
        }
    }

    /**
     * Posted rather than called directly, so onPartialResult runs on the handler thread in posting
     * order alongside energy and final events.
     */
    private void handleOnPartialResult(String strPartialResult) {
        if (mListener != null) {
            Message msg = mSpeechEventHandler.obtainMessage(EVENT_PARTIAL, strPartialResult);
            mSpeechEventHandler.sendMessage(msg);
        }
    }

    /**
     * Empty; onReady is raised from the SpeechReaderManager onStart callback instead.
     */
    private void handleOnReady() {

    }

    /**
     * Casts msg.obj by msg.what: an autoboxed Integer for energy, a String for partial results and
     * a FinalResultConf for final results. Unknown codes are ignored.
     */
    final class SpeechEventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_ENERGY:
                    handleEventEnergy((Integer) msg.obj);
                    break;
                case EVENT_PARTIAL:
                    handleEventPartial((String) msg.obj);
                    break;
                case EVENT_FINAL:
                    handleEventFinal((FinalResultConf) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plain holder with no copying; the arrays are the same objects passed into
     * handleOnFinalResultConf.
     */
    final class FinalResultConf{
        String[] texts;
        int[] intAryConf;
    }

}
