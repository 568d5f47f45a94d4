/*
 * Creates pool threads that first set a fixed Android thread priority and then run the task;
 * DefaultExecutorSupplier gives it the background priority for its heavier pool.
 */
package com.lorrovia.core.threadPoolExecutor;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {

    public final int mThreadPriority;

    public PriorityThreadFactory(int priority) {
        mThreadPriority = priority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Runnable wrapperRunnable = new Runnable() {
            @Override
            public void run() {
                // Set inside the new thread because Process.setThreadPriority with no thread id
                // changes the calling thread. Any failure is ignored, so the task still runs at
                // the priority it inherited.
                try {
                    Process.setThreadPriority(mThreadPriority);
                } catch (Throwable throwable) {
                }
                runnable.run();
            }
        };
        return new Thread(wrapperRunnable);
    }
}
