package util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Checks what the system allows the app, for work that must go on in the background. */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    /** Whether the user restricted the app's background work; if so, runs onRestricted (for example to open the settings). */
    public static boolean checkBackgroundRestricted(Activity activity, Function0<Unit> onRestricted) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || manager == null || !manager.isBackgroundRestricted()) {
            return false;
        }
        onRestricted.invoke();
        return true;
    }
}
