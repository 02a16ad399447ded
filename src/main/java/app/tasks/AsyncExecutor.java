/*
 * Starts an AsyncTask on the shared thread pool executor rather than on the default serial
 * executor.
 */
package app.tasks;

import android.os.AsyncTask;

/**
 * Runs background tasks (request and upload tasks) on the shared thread pool, so that several can
 * run at once instead of one after another.
 */
public final class AsyncExecutor {

    private AsyncExecutor() {
    }

    @SafeVarargs
    public static <P> void execute(final AsyncTask<P, ?, ?> task, final P... params) {
        // The params are handed to the task unchanged.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
