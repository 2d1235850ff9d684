/*
 * Converts pixel sizes designed for a fixed screen density (0.75, 1.0, 1.5 or 2.0) into pixels for
 * the current device, using the display density that init captures once. Every conversion throws
 * until init has run.
 */
package net.daum.mf.common.graphics;

import android.content.Context;

public final class DipUtils {
    public static final float LOW_DENSITY = 0.75f;
    public static final float MEDIUM_DENSITY = 1.0f;
    public static final float HIGH_DENSITY = 1.5f;
    public static final float XHIGH_DENSITY = 2.0f;

    /**
     * The device's display density factor, e.g. 1.5 on a 240 dpi screen. It stays 0 until init,
     * and _convertDpiToPixel uses that zero to detect a missing init.
     */
    public static float scale = 0;
    public static int density = 0;

    private static boolean initialized = false;

    private static double _convertDpiToPixel(final double dpi) {
        if (scale == 0) {
            throw new RuntimeException("DipUtils.init(Context) must be called at least 1");
        }
        return (dpi * scale);
    }

    /**
     * Only the first call reads the display metrics; later calls, even with a different Context,
     * keep the first values.
     */
    public static void init(final Context context) {
        if (initialized == false) {
            scale = context.getResources().getDisplayMetrics().density;
            density = context.getResources().getDisplayMetrics().densityDpi;

            initialized = true;
        }
    }

    public static int fromLowDensityPixel(final int pixel) {
        // Dividing by the source density gives dp, scaling gives device pixels, and adding 0.5
        // before the int cast rounds half up. For example, fromHighDensityPixel(30) with scale 2.0
        // gives 30 / 1.5 = 20 dp, then 40 + 0.5, which truncates to 40.
        return (int) (_convertDpiToPixel(pixel / LOW_DENSITY) + 0.5);
    }

    public static int fromMediumDensityPixel(final int pixel) {
        return (int) (_convertDpiToPixel(pixel / MEDIUM_DENSITY) + 0.5);
    }

    public static int fromHighDensityPixel(final int pixel) {
        return (int) (_convertDpiToPixel(pixel / HIGH_DENSITY) + 0.5);
    }

    public static int fromXHighDensityPixel(final int pixel) {
        return (int) (_convertDpiToPixel(pixel / XHIGH_DENSITY) + 0.5);
    }
}
