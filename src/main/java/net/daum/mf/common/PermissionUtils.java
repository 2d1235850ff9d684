/*
 * Checks whether the app or its caller holds a permission. checkMandatoryPermission also alerts
 * the developer in debug builds, as reported by BuildSettings.
 */
package net.daum.mf.common;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * 퍼미션 부여 여부 확인하기 위한 유틸 클래스
 */
public final class PermissionUtils {
	
	private PermissionUtils() {
	}

	/**
	 * 특정 퍼미션을 가진 상태인지 검사
	 * @param context
	 * @param permission
	 * @return
	 */
	public static boolean hasPermission(Context context, String permission) {
		return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
	}
	
	public static boolean checkMandatoryPermission(Context context, String permission) {
		
		if (!PermissionUtils.hasPermission(context, permission)) {
			boolean isDebug = BuildSettings.getInstance().isDebug();

			String requriedMessage = 
				"Library requires permission " + permission + "\n" +
				"Please add a \"uses-permission\" element in the \"AndroidManifest.xml\" />";

			// The warning appears only in debug builds: a toast for an Application context, an
			// error dialog for any other context.
			if (isDebug) {
				if (context instanceof Application) {
					// ApplicationContext 의 경우 toast 메시지만 보여주기
					Toast.makeText(context, requriedMessage, Toast.LENGTH_LONG).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Error");
					builder.setMessage(requriedMessage);
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			
			// Returns false whatever the build type; only the visible warning depends on debug
			// mode.
			return false;
		}
		
		return true;
	}
}
