package com.kakao.util.helper;

import android.os.Build;

import java.util.Locale;

/**
 * Stand-in for the old login SDK's system info (asked by the bundled speech library): the agent
 * header that names the OS version, the language and the device of this phone.
 */
public final class SystemInfo {
    private SystemInfo() {
    }

    public static String getKAHeader() {
        Locale locale = Locale.getDefault();
        return "os/android-" + Build.VERSION.SDK_INT
                + " lang/" + locale.getLanguage() + "-" + locale.getCountry()
                + " device/" + Build.MODEL.replaceAll("\\s", "_");
    }
}
