package net.daum.mf.device.camera;

/**
 * Plain holder of camera settings, with no validation. Until set, width and height are 0,
 * orientation is 2 and displayOrientation is -1. focusMode and whiteBalance stay null until set.
 */
public class CameraParameter {

	/** 기본 Camera 해상도 */
	private static final int DEFAULT_CAMERA_RESOLUTION = 384000;

	/** 화이트 밸런스 - auto. */
	public static final String WHITE_BALANCE_AUTO = "auto";
	/** 화이트 밸런스 - warm-fluorescent. */
	public static final String WHITE_BALANCE_WARM_FLUORESCENT = "warm-fluorescent";
	/** 화이트 밸런스 - fluorescent. */
	public static final String WHITE_BALANCE_FLUORESCENT = "fluorescent";
	/** 화이트 밸런스 - incandescent. */
	public static final String WHITE_BALANCE_INCANDESCENT = "incandescent";
	/** 화이트 밸런스 - daylight. */
	public static final String WHITE_BALANCE_DAYLIGHT = "daylight";
	/** 화이트 밸런스 - cloudy-daylight. */
	public static final String WHITE_BALANCE_CLOUDY_DAYLIGHT = "cloudy-daylight";
	/** 화이트 밸런스 - twilight. */
	public static final String WHITE_BALANCE_TWILIGHT = "twilight";
	/** 화이트 밸런스 - shade. */
	public static final String WHITE_BALANCE_SHADE = "shade";

	/** 포커스 모드 - auto. */
	public static final String FOCUS_MODE_AUTO = "auto";
	/** 포커스 모드 - macro. */
	public static final String FOCUS_MODE_MACRO = "macro";

	/** Camera 가로. Default = 0 */
	private int width = 0;

	/** Camera 세로. Default = 0 */
	private int height = 0;

	/** 기본 Camera 해상도 */
	private int defaultResolution = DEFAULT_CAMERA_RESOLUTION;

	/** 기본 Camera 해상도와 가장 가까운 precview를 계산하도록 할 지 여부 */
	private boolean forceFindPreviewCloseToDefaultResolution = false;

	/** camera 계열 등록의 orientation. Default = 2 */
	private int orientation = 2;

	/** 현재 카메라의 모드를 넣어줄것 인지 설정 하기 위한 파라메터 */
	private String focusMode = null;

	/** 해당 변수를 설정시 카메라의 화이트 밸런스를 결졍할수 있음 */
	private String whiteBalance =  null;

	/** 노출 값 입니다. */
	private int exposure = 0;

	/** Jpeg 사진을 화면에 출력 할 때의 Orientation 값. Default = -1 */
	private int displayOrientation = -1;

	/**
	 * Camera 해상도 값 설정
	 *
	 * @param forceFindPreviewCloseToDefaultResolution 기본 Camera 해상도와 가장 가까운 precview를 계산하도록 할 지 여부
	 */
	public void setDefaultCameraResolution(boolean forceFindPreviewCloseToDefaultResolution) {
		// This always resets the resolution to the built-in 384000, replacing any value set
		// earlier through the two-argument overload.
		this.setDefaultCameraResolution(DEFAULT_CAMERA_RESOLUTION, forceFindPreviewCloseToDefaultResolution);
	}


	/**
	 * camera 계열 등록의 orientation 을 지정합니다. Default = 2
	 *
	 * @param orientation 세로(1) 이면 displayOrientation 을 90 으로 설정합니다.
	 * @deprecated
	 */
	@Deprecated
	public void setOrientation(int orientation) {
		// orientation is stored even when it is neither 1 nor 2. No range check is made.
		this.orientation = orientation;
		// 1 = 세로(portrait)
		if(orientation == 1){
			// Only portrait (1) changes displayOrientation. Any other value leaves it as it was,
			// so calling 1 and then 2 still keeps 90 rather than going back to -1.
			this.displayOrientation = 90;	
		}
	}

	/**
	 * Camera 해상도 값 설정
	 *
	 * @param defaultResolution 기본 Camera 해상도 값
	 * @param forceFindPreviewCloseToDefaultResolution 기본 Camera 해상도와 가장 가까운 precview를 계산하도록 할 지 여부
	 */
	public void setDefaultCameraResolution(int defaultResolution, boolean forceFindPreviewCloseToDefaultResolution) {
		// The value is stored as given. Zero or negative numbers are not rejected here.
		this.defaultResolution = defaultResolution;
		this.forceFindPreviewCloseToDefaultResolution = forceFindPreviewCloseToDefaultResolution;
	}

	/**
	 * Camera 해상도 값 반환
	 */
	public int getDefaultCameraResolution() {
		return this.defaultResolution;
	}

	/**
	 * @return displayOrientation
	 * @see #displayOrientation
	 */
	public int getDisplayOrientation() {
		return this.displayOrientation;
	}

	/**
	 * 현재 노출 값을 반환 받습니다.
	 */
	public int getExposure() {
		return this.exposure;
	}

	/**
	 * 현재 카메라의 모드를 반환합니다.
	 */
	public String getFocusMode() {
		return this.focusMode;
	}

	/**
	 * @return forceFindPreviewCloseToDefaultResolution
	 * @see #forceFindPreviewCloseToDefaultResolution
	 */
	public boolean getForceFindPreviewCloseToDefaultResolution() {
		return this.forceFindPreviewCloseToDefaultResolution;
	}

	/**
	 * Camera 세로. Default = 0
	 */
	public int getHeight() {
		return this.height;
	}

	/**
	 * camera 계열 등록의 orientation. Default = 2
	 */
	public int getOrientation() {
		return this.orientation;
	}

	/**
	 * 현재 설정되어 있는 whiteBalance 값을 반환받습니다.
	 *
	 * @return String whiteBalance
	 */
	public String getWhiteBalance() {
		return this.whiteBalance;
	}

	/**
	 * Camera 가로. Default = 0
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Jpeg 사진을 화면에 출력 할 때의 Orientation 값. Default = -1
	 *
	 * @param displayOrientation Jpeg 사진을 화면에 출력 할 때의 Orientation 값 (0, 90, 180, 270)
	 * @see #displayOrientation
	 */
	public void setDisplayOrientation(int displayOrientation) {
		// The value is not checked against 0, 90, 180 or 270. A later setOrientation(1) overwrites
		// it with 90.
		this.displayOrientation = displayOrientation;
	}

	/**
	 * 현재 카메라의 노출 값을 직접 입력받습니다.
	 * @param exposure 직접 설정할 기본 노출 값
	 */
	public void setExposure(int exposure) {
		this.exposure = exposure;
	}

	/**
	 * 현재 카메라의 모드를 넣어줄것 인지 설정 하기 위한 파라메터
	 * @param focusMode the focusMode to set
	 */
	public void setFocusMode(String focusMode) {
		// Any string, including null, is stored. FOCUS_MODE_AUTO and WHITE_BALANCE_AUTO are the
		// same string, "auto".
		this.focusMode = focusMode;
	}

	/**
	 * Camera 세로. Default = 0
	 *
	 * @param height
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * 해당 변수를 설정시 카메라의 화이트 밸런스를 결졍할수 있음
	 * String - WinteBalance 설정값 @link #WHITE_BALANCE_AUTO, @link #WHITE_BALANCE_CLOUDY_DAYLIGHT, @link #WHITE_BALANCE_DAYLIGHT,
	 *           @link #WHITE_BALANCE_FLUORESCENT, @link #WHITE_BALANCE_INCANDESCENT, @link #WHITE_BALANCE_SHADE,
	 *           @link #WHITE_BALANCE_TWILIGHT, @link #WHITE_BALANCE_WARM_FLUORESCENT
	 */
	public void setWhiteBalance(String whiteBalance) {
		// Any string, including null, is stored. It is not checked against the WHITE_BALANCE
		// constants.
		this.whiteBalance = whiteBalance;
	}

	/**
	 * Camera 가로. Default = 0
	 *
	 * @param width
	 */
	public void setWidth(int width) {
		this.width = width;
	}
}
