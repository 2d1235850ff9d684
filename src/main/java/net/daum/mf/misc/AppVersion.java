package net.daum.mf.misc;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppVersion {
	/**
	 * application version 문자열을 반환합니다.
	 *
	 * <p>
	 * 버전 문자열은 AndroidManifest.xml에 명시된 versionName 값입니다.<br/>
	 * </p>
	 *
	 * @param context
	 *            application 또는 activity context.
	 * @return versionName, 얻을 수 없으면 null.
	 */
	public static String getVersionName(Context context) {
		// The cast sits outside the try, so a context whose application context is not an
		// Application throws instead of returning null.
		Application application = (Application) context.getApplicationContext();
		PackageManager pm = application.getPackageManager();
		String versionName = null;

		// Any failure here, such as the package not being found, leaves versionName null.
		try {
			PackageInfo pi = pm.getPackageInfo(application.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			// pass
		}

		return versionName;
	}

	/**
	 * application에 쓰인 versionCode를 반환합니다.
	 *
	 * <p>
	 * 코드 값은 AndroidManifest.xml에 명시된 versionCode 값입니다.<br>
	 * </p>
	 *
	 * @param context
	 *            application 또는 activity context.
	 * @return versionCode, 얻을 수 없으면 -1.
	 */
	public static int getVersionCode(Context context) {
		Application application = (Application) context.getApplicationContext();
		PackageManager packageManager = application.getPackageManager();
		int versionNum = -1;

		// Any failure keeps the -1 default.
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
			versionNum = packageInfo.versionCode;
		} catch (Exception e) {
			// pass
		}

		return versionNum;
	}

	private AppVersion() {
		// hidden constructor.
	}
	
	@Deprecated
	public static String getVersion(Context context) {
		return getVersionName(context);
	}
}
