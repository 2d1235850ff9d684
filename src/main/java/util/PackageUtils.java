package util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AnalyticsLogger;

/**
 * Other apps: whether a package is installed, and opening deep links into them (the store page of
 * the app when it is missing). Links opened with a tag log an outlink event under that tag; a
 * link no app can open is logged by GlobalApplication.startActivity.
 */
public final class PackageUtils {

    private PackageUtils() {}

    public static boolean isInstalled(String packageName) {
        try {
            GlobalApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(String packageName) {
        return isInstalled(packageName);
    }

    /** Opens the deep link when the app is installed, otherwise the app's store page. */
    public static void openApp(String uri, String packageName) {
        if (isInstalled(packageName)) {
            start(uri);
        } else {
            start("market://details?id=" + packageName);
        }
    }

    public static void openUrl(String uri, String tag) {
        AnalyticsLogger.logEvent("KBE-Outlink", "State-Type", tag);
        start(uri);
    }

    public static void openLink(String uri, String tag) {
        openUrl(uri, tag);
    }

    public static void openExternalApp(String uri, String tag) {
        openUrl(uri, tag);
    }

    private static void start(String uri) {
        GlobalApplication.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
