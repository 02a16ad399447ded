package location;

/**
 * A callback run when a task completes.
 */
interface LocationCallbackRunnable {

    /**
     * Runs the callback.
     */
    public void run();
}
