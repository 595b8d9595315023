/*
 * Takes tasks to run; SingleThreadCachedScheduler runs them in order on one thread.
 */
package com.pririzo.tracklib.scheduler;

public interface ThreadExecutor {
    void submit(Runnable task);
}
