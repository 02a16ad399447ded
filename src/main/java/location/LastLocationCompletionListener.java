package location;

import android.location.Location;

import com.google.android.gms.tasks.Task;

final class LastLocationCompletionListener
implements o8.c_2 {
    private final o8.l_2 completer;

    LastLocationCompletionListener(o8.l_2 completer) {
        this.completer = completer;
    }

    @Override
    public final Object a(Task task) {
        o8.l_2 completer = this.completer;
        // On success the result is cast to Location, and a null result is passed on as null.
        if (task.s()) {
            completer.e((Location) task.o());
        } else {
            // A failed task with no exception leaves the completer untouched.
            Exception exception = task.n();
            if (exception != null) {
                completer.b(exception);
            }
        }
        return this.completer.a();
    }
}
