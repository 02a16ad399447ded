/*
 * A task continuation that pushes a failed task's outcome into a shared completion source and
 * returns that source's task; a successful task leaves the source untouched, so its result has to
 * come from elsewhere.
 */
package location;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

final class LastLocationCompletion
implements Continuation {
    private final TaskCompletionSource completer;

    LastLocationCompletion(TaskCompletionSource completer) {
        this.completer = completer;
    }

    @Override
    public final Object then(Task task) {
        TaskCompletionSource completer = this.completer;
        // A failure with no exception, such as a cancelled task, resolves the source with null
        // instead of failing it.
        if (!task.isSuccessful()) {
            if (task.getException() != null) {
                Exception exception = task.getException();
                if (exception != null) {
                    completer.setException(exception);
                }
            } else {
                completer.trySetResult(null);
            }
        }
        return this.completer.getTask();
    }
}
