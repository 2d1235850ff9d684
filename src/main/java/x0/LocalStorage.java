package x0;

import android.webkit.CookieManager;

import com.zalrotix.seoulbus.application.GlobalApplication;

import java.io.File;

/**
 * The app's local data besides favourites: the file cache (downloaded images and the like) and
 * the cookies the in-app web pages keep.
 */
public final class LocalStorage {

    private LocalStorage() {}

    public static void clearCache() {
        delete(GlobalApplication.getInstance().getCacheDir(), false);
    }

    public static void clearHistory() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    private static void delete(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (self) {
            file.delete();
        }
    }
}
