/*
 * A task continuation that copies a finished task's outcome into a shared completion source and
 * returns that source's task for chaining; a successful result is cast to a Location.
 */
package location;

import android.location.Location;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

final class LastLocationCompletionListener
implements Continuation {
    private final TaskCompletionSource completer;

    LastLocationCompletionListener(TaskCompletionSource completer) {
        this.completer = completer;
    }

    @Override
    public final Object then(Task task) {
        TaskCompletionSource completer = this.completer;
        // A failure with no exception, such as a cancelled task, leaves the source unresolved.
        if (task.isSuccessful()) {
            completer.trySetResult((Location) task.getResult());
        } else {
            Exception exception = task.getException();
            if (exception != null) {
                completer.setException(exception);
            }
        }
        return this.completer.getTask();
    }
}
