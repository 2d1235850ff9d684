package crash;

import java.util.ArrayDeque;
import java.util.Deque;

import handlers.CrashHandler;
import util.Logger;

/**
 * Crash and error reporting without a crash service: recent messages are kept as breadcrumbs and
 * written to the log with every reported error, and install() routes uncaught exceptions here.
 */
public final class CrashReporter {

    public static final CrashReporter instance = new CrashReporter();

    private static final int MAX_BREADCRUMBS = 30;
    private static final Deque<String> breadcrumbs = new ArrayDeque<>();

    private CrashReporter() {}

    public static void install(CrashHandler handler) {
        handler.setNext(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    public static void log(String message) {
        synchronized (breadcrumbs) {
            if (breadcrumbs.size() == MAX_BREADCRUMBS) {
                breadcrumbs.removeFirst();
            }
            breadcrumbs.addLast(message);
        }
        Logger.debug(message);
    }

    public static void e(String message) {
        log(message);
    }

    public void recordMessage(String message) {
        log(message);
    }

    public static void logError(Throwable t, String message) {
        log(message);
        report(t);
    }

    public static void report(Throwable t) {
        String trail;
        synchronized (breadcrumbs) {
            trail = String.join("\n  ", breadcrumbs);
        }
        Logger.error("[Crash] " + t + (trail.isEmpty() ? "" : "\n  " + trail));
        Logger.error(t);
    }
}
