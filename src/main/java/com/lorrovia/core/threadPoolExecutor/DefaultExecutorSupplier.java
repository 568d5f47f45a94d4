package com.lorrovia.core.threadPoolExecutor;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Provides different thread pools to be used by tasks depending on the type
 * of work they perform.
 */

public class DefaultExecutorSupplier {

    /**
     * Long-running work. This pool is built with the factory that drops threads to background
     * priority.
     */
    public final PauseableThreadPoolExecutor mForBackgroundTasks;

    public final PauseableThreadPoolExecutor mForLightWeightBackgroundTasks;

    public final Executor mMainThreadExecutor;

    public static DefaultExecutorSupplier sInstance;

    /**
     * Number of cores to decide the number of threads
     */
    public static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    public DefaultExecutorSupplier() {
        PriorityThreadFactory backgroundPriorityThreadFactory
            = new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND);

        // Fixed size of twice the core count. Once every core thread is busy, extra tasks wait in
        // the unbounded queue.
        mForBackgroundTasks = new PauseableThreadPoolExecutor(
            NUMBER_OF_CORES * 2,
            NUMBER_OF_CORES * 2,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            backgroundPriorityThreadFactory
        );

        // No thread factory is passed, so these threads keep the default priority. Example: on 4
        // cores the core size is 16 and the maximum is 20.
        mForLightWeightBackgroundTasks = new PauseableThreadPoolExecutor(
            NUMBER_OF_CORES * 4,
            NUMBER_OF_CORES * 5,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>()
        );

        mMainThreadExecutor = new MainThreadExecutor();
    }

    public static DefaultExecutorSupplier getInstance() {
        if (sInstance == null) {
            synchronized (DefaultExecutorSupplier.class) {
                sInstance = new DefaultExecutorSupplier();
            }
        }
        return sInstance;
    }

    /**
     * Returns the thread pool executor for background task
     */

    public PauseableThreadPoolExecutor forBackgroundTasks() {
        return mForBackgroundTasks;
    }

    /**
     * Returns the thread pool executor for light weight background task
     */

    public PauseableThreadPoolExecutor forLightWeightBackgroundTasks() {
        return mForLightWeightBackgroundTasks;
    }
}
