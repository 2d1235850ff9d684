/*
 * Holds one speech-recognition outcome: a status code, the candidate texts, an optional confidence
 * per candidate, and a session id. The private constructor leaves the static factories as the only
 * way to build an instance, and both set the status to STATUS_CODE_SUCCESS. isMarkedResult checks
 * only the first confidence against PASSING_MARKED_CONFIDENCE.
 */
package net.daum.mf.asr;

import java.util.ArrayList;
import java.util.Arrays;

public final class VoiceRecognitionResult {
	
	/**
	 * 성공적으로 음성인식 결과가 반환되었습니다.
	 */
	public static final int STATUS_CODE_SUCCESS = 200;
	
	@Deprecated
	public static final int STATUS_CODE_TOO_NOISY = 401;
	@Deprecated
	public static final int STATUS_CODE_TOO_LOUD = 402;
	@Deprecated
	public static final int STATUS_CODE_TOO_SLIENT = 403;
	@Deprecated
	public static final int STATUS_CODE_INVALID_AUDIO_FORMAT = 404;
	@Deprecated
	public static final int STATUS_CODE_NO_RECOGNITION_RESULT = 400;
	
	@Deprecated
	public static final int STATUS_CODE_INTERNAL_SERVER_ERROR = 500;
	
	public static final int STATUS_CODE_UNKNOWN = 0;
	

	
	@Deprecated
	public static final float RATING_MARKED_CONFIDENCE=0.5f;
	
	/**
	 * 특정 단어와 아닌단어를 분류하는 confidence 기준값
	 */
	public static final int PASSING_MARKED_CONFIDENCE = 10;
	/**
	 * 음성인식 과정 중 묵음구간이 입력되는 시간이 초과되면 인식진행을 멈추고
	 * 해당 statusCode를 보고합니다.
	 */
	@Deprecated
	public static final int STATUS_CODE_INPUT_TIMEOUT = 410;
	
	/**
	 * 음성인식 과정 중 소리신호가 입력되는 시간이 초과되면 인식 진행을
	 * 멈추고 해당 statusCode를 보고합니다.
	 */
	@Deprecated
	public static final int STATUS_CODE_RECOGNITION_TIMEOUT = 411;
	
	/**
	 * Starts at STATUS_CODE_UNKNOWN (0); the factory overwrites it with 200.
	 */
	private int statusCode =STATUS_CODE_UNKNOWN;
	private String voiceRecognitoinId = null; 
	private ArrayList<String> resultTextList=null; 
	private ArrayList<Integer> confidenceList=null;
	private String messageTitle =null;
	private String messageText =null;
	private String sessionID;
	
	private VoiceRecognitionResult() { }
	
	/**
	 * Copies resultTexts into a new ArrayList, so the array must not be null, because
	 * Arrays.asList rejects a null array. A null confidences array leaves confidenceList null. For
	 * example, confidences {12, 5} become the boxed list [12, 5].
	 */
	static VoiceRecognitionResult voiceRecognitionResults(
			String[] resultTexts, int[] confidences, String sessionID) {
		VoiceRecognitionResult voiceResult = new VoiceRecognitionResult();
		voiceResult.statusCode = STATUS_CODE_SUCCESS;

		voiceResult.resultTextList = new ArrayList<String>(
				Arrays.asList(resultTexts));
		voiceResult.sessionID = sessionID;
		if (confidences != null) {
			ArrayList<Integer> confidenceList = new ArrayList<Integer>(
					confidences.length);
			for(int confidence : confidences){
				confidenceList.add(confidence);
			}
			voiceResult.confidenceList = confidenceList;
		}
		return voiceResult;
	}
	
	/**
	 * 문자열 배열로부터 confidence 없이 결과 DTO를 생성한다.
	 */
	@Deprecated
	public static VoiceRecognitionResult voiceRecognitionResultFromString(String[] resultTextList){
		// Passes null confidences and an empty session id, so the result is never marked.
		return voiceRecognitionResults(resultTextList, null, "");
	}
	
	/**
	 * Only the first confidence counts, and it must be strictly above 10. For example, [10, 90]
	 * gives false and [11] gives true. A missing or empty list also gives false.
	 */
	public boolean isMarkedResult(){
		if(confidenceList == null){ 
			return false;
		}
		if(confidenceList.isEmpty()){
			return false;
		}
		return confidenceList.get(0) > PASSING_MARKED_CONFIDENCE;
	}
	
	@Deprecated
	public boolean isMarkedList(){
		return isMarkedResult();
	}
	
	public ArrayList<Integer> getConfidenceList() {
		return confidenceList;
	}
	@Deprecated
	public String getMessageText() {
		return messageText;
	}
	@Deprecated
	public String getMessageTitle() {
		return messageTitle;
	}
	
	/**
	 * The getters hand out the internal lists themselves, so changes a caller makes show up in
	 * this result.
	 */
	public ArrayList<String> getResultTextList() {
		return resultTextList;
	}
	
	public String getSessionID() {
		return sessionID;
	}
	public int getStatusCode() {
		return statusCode;
	}
	@Deprecated
	public String getVoiceRecognitoinId() {
		return voiceRecognitoinId;
	}

}
