package location;

import com.google.android.gms.tasks.Task;

final class LastLocationCompletion
implements o8.c_2 {
    private final o8.l_2 completer;

    LastLocationCompletion(o8.l_2 completer) {
        this.completer = completer;
    }

    @Override
    public final Object a(Task task) {
        o8.l_2 completer = this.completer;
        // A successful task leaves the completer alone; only a failure is passed on.
        if (!task.s()) {
            if (task.n() != null) {
                Exception exception = task.n();
                if (exception != null) {
                    completer.b(exception);
                }
            } else {
                // A task that failed with no exception is completed with a null result.
                completer.e(null);
            }
        }
        // The returned value is the completer's own task, so callers chain onto it.
        return this.completer.a();
    }
}
