/*
 * Creates named threads whose uncaught exceptions are logged. The static fields are aliases of one
 * instance, for callers that reach the method through an instance.
 */
package app.thread;

import app.attachment.TdLog;

/**
 * Named background threads. The callers reach newThread through the class and through the
 * instance references INSTANCE, Companion, companion and NamedThreads, which are all this one.
 */
public final class ThreadHelper {

    public static final ThreadHelper INSTANCE = new ThreadHelper();
    /**
     * Every alias refers to the same object as INSTANCE.
     */
    public static final ThreadHelper Companion = INSTANCE;
    public static final ThreadHelper companion = INSTANCE;
    public static final ThreadHelper NamedThreads = INSTANCE;

    private ThreadHelper() {
    }

    /**
     * A new (not started) thread with the name that runs the runnable; an exception it throws is
     * logged with the thread's name.
     */
    public static Thread newThread(final Runnable runnable, final String name) {
        // The thread is returned unstarted, so the caller must start it.
        final Thread thread = new Thread(runnable, name);
        // An exception escaping the runnable is logged with the thread's name and ends only that
        // thread.
        thread.setUncaughtExceptionHandler((t, e) ->
                TdLog.logError(ThreadHelper.class, "thread " + t.getName() + " failed: " + e));
        return thread;
    }
}
