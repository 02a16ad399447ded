package location;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Creates a Task completion callback for removing location updates.
 */
final class RemovalTaskCallback
extends TaskCompletionListener {

    /**
     * The callback to run on completion.
     */
    private final LocationCallbackRunnable callback;

    /**
     * Initializes a removal task completion.
     * 
     * @param completer The completion source for the task.
     * @param callback The callback to run.
     */
    public RemovalTaskCallback(
            TaskCompletionSource<Void> completer,
            LocationCallbackRunnable callback) {
        // The parent class keeps the completer; this class only adds the action run on completion.
        super(completer);
        this.callback = callback;
    }

    /**
     * Runs the callback.
     */
    @Override
    public final void onComplete() {
        // Runs the supplied callback each time the completion fires.
        this.callback.run();
    }
}
