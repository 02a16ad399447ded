/*
 * Bridges a fused location callback to a Task. A subclass supplies onComplete, and
 * onLocationResult settles the TaskCompletionSource given at construction according to the
 * result's status.
 */
package location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

import fusedlocation.internal.FusedLocationCallbackStub;
import fusedlocation.internal.FusedLocationResult;

/**
 * A fused location callback that completes a task from the service's result: a success runs
 * onComplete and then completes the task, any other status fails it.
 */
abstract class TaskCompletionListener extends FusedLocationCallbackStub {
    private final TaskCompletionSource<Void> completer;

    TaskCompletionListener(TaskCompletionSource<Void> completer) {
        this.completer = completer;
    }

    public abstract void onComplete();

    @Override
    public void onLocationResult(FusedLocationResult result) {
        Status status = result.getStatus();
        if (status.isSuccess()) {
            // onComplete runs before the task is completed, so its work is done before the task's
            // listeners run; if it throws, the task is left unsettled.
            onComplete();
            // The trySet forms ignore a second callback on a task that is already settled, where
            // the set forms would throw.
            this.completer.trySetResult(null);
        } else {
            this.completer.trySetException(ApiExceptionUtil.fromStatus(status));
        }
    }

    @Override
    public void onFlush() {
    }
}
