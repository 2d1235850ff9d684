package handlers;

import crash.CrashReporter;

/** Uncaught exceptions: reported through CrashReporter, then passed on to the handler before it. */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler next;

    public void setNext(Thread.UncaughtExceptionHandler next) {
        this.next = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        CrashReporter.report(e);
        if (next != null) {
            next.uncaughtException(thread, e);
        }
    }
}
