/*
 * Shows toasts from any thread: each resource overload resolves its string through ResourceUtils,
 * and every path ends in showTextToast, which builds the toast with the application object and
 * either shows it at once or hands it to the application's post.
 */
package util;

import android.os.Looper;
import android.widget.Toast;

import com.zalrotix.seoulbus.application.GlobalApplication;

/**
 * Toasts from anywhere: a string resource or a text, short or long, shown on the main thread with
 * the application context.
 */
public final class ToastUtils {

    private ToastUtils() {}

    public static void show(int resId) {
        showToast(resId, false);
    }

    public static void showToast(int resId) {
        showToast(resId, false);
    }

    public static void showToastResource(int resId) {
        showToast(resId, false);
    }

    /**
     * Despite its name, showLong follows the flag, so showLong(id, false) gives a short toast.
     */
    public static void showLong(int resId, boolean longDuration) {
        showToast(resId, longDuration);
    }

    public static void showToast(int resId, boolean longDuration) {
        showTextToast(ResourceUtils.getString(resId), longDuration);
    }

    public static void show(String text) {
        showTextToast(text, false);
    }

    public static void showToast(String text) {
        showTextToast(text, false);
    }

    public static void showTextToast(final String text, final boolean longDuration) {
        final GlobalApplication app = GlobalApplication.getInstance();
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        };
        // Only the main looper's thread shows the toast inline; any other thread defers it, since
        // Toast.makeText throws on a thread without a Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            app.post(show);
        }
    }
}
