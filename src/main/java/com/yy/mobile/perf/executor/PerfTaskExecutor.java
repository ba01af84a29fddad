package com.yy.mobile.perf.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's background work, such as log uploads, off the caller's thread.
 */
public class PerfTaskExecutor {

    private static final PerfTaskExecutor sInstance = new PerfTaskExecutor();

    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    private PerfTaskExecutor() {
    }

    public static PerfTaskExecutor instance() {
        return sInstance;
    }

    /**
     * Runs the task on the executor thread once delayMillis have passed.
     */
    public void execute(Runnable task, long delayMillis) {
        mExecutor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
