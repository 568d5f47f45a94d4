// Stand-in for com.silencedut.taskscheduler.Task (TaskScheduler library, not served): a Runnable that runs
// doInBackground on the executing thread and hands its result, null included, to onSuccess on the main thread.
package com.silencedut.taskscheduler;

import android.os.Handler;
import android.os.Looper;

public abstract class Task<R> implements Runnable {

    public abstract R doInBackground();

    public abstract void onSuccess(R result);

    @Override
    public void run() {
        R result = doInBackground();
        new Handler(Looper.getMainLooper()).post(() -> onSuccess(result));
    }
}
