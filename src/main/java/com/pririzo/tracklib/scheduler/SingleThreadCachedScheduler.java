package com.pririzo.tracklib.scheduler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the submitted tasks one after another, in order, on one background thread that ends when
 * it has been idle for a while.
 */
public class SingleThreadCachedScheduler implements ThreadExecutor {
    private final ThreadPoolExecutor executor;

    public SingleThreadCachedScheduler(final String name) {
        executor = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void submit(Runnable task) {
        executor.execute(task);
    }
}
