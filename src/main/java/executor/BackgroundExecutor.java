package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import util.NamedThreadFactory;

/** The app's shared worker pool for short background jobs (storage, sync, look-ups). */
public final class BackgroundExecutor {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(new NamedThreadFactory("Background"));

    private BackgroundExecutor() {}

    public static void execute(Runnable task) {
        POOL.execute(task);
    }

    public static Future<?> submit(Runnable task) {
        return POOL.submit(task);
    }
}
