package com.nortalix.bsplayeran;

import android.os.AsyncTask;

/**
 * AsyncTask over plain Objects for the thumbnail loaders; runInBackground runs a job on the shared
 * thread pool.
 */
public abstract class AsyncLoadTask extends AsyncTask<Object, Void, Object> {
    public static void runInBackground(Runnable job) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(job);
    }
}
