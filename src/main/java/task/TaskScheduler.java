package task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** One shared background scheduler for short delayed jobs off the main thread. */
public final class TaskScheduler {

    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private TaskScheduler() {}
}
