/*
 * Passes its arguments straight to ThreadPoolExecutor and adds no pausing or other behaviour, so
 * queueing, thread creation and keep-alive follow the standard pool exactly.
 */
package com.lorrovia.core.threadPoolExecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool type of DefaultExecutorSupplier.
 */
public class PauseableThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Uses the default thread factory.
     */
    public PauseableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                       TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    /**
     * Same as above, but with a caller-given factory that creates and configures the threads.
     */
    public PauseableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                       TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                       ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }
}
