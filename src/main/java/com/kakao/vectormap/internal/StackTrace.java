package com.kakao.vectormap.internal;

/**
 * Log lines that carry where they were made: the message followed by the calling class, method and
 * line.
 */
public final class StackTrace {
    private StackTrace() {
    }

    public static String getLog(String message) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : trace) {
            String cls = element.getClassName();
            if (!cls.equals(StackTrace.class.getName()) && !cls.startsWith("java.lang.Thread")
                    && !cls.startsWith("dalvik.")) {
                return message + " (" + element.getClassName() + "." + element.getMethodName() + ":"
                        + element.getLineNumber() + ")";
            }
        }
        return message;
    }
}
