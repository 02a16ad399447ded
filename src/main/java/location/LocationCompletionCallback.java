/*
 * Turns a result from the fused location service into the outcome of a boolean task: status code 0
 * completes it with true, while any other code or a missing status fails it with an API exception.
 */
package location;

import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

import fusedlocation.internal.FusedLocationCallbackStub;

final class LocationCompletionCallback
extends FusedLocationCallbackStub {

    final TaskCompletionSource completer;

    /**
     * The client argument is not stored.
     */
    LocationCompletionCallback(LocationClientImpl client,
            TaskCompletionSource completer) {
        this.completer = completer;
    }

    @Override
    public final void onFlush() {
    }

    @Override
    public final void onLocationResult(fusedlocation.internal.FusedLocationResult locationResult)
            throws RemoteException {

        Status status = locationResult.getStatus();
        // A null status becomes status code 8 with a message, so the task still fails rather than
        // staying pending.
        if (status == null) {
            this.completer.trySetException(new ApiException(new Status(8, "Got null status from location service")));
        } else if (status.getStatusCode() == 0) {
            // Uses setResult, not trySetResult, so a second success arriving after the task is
            // done throws.
            this.completer.setResult(true);
        } else {
            this.completer.trySetException(ApiExceptionUtil.fromStatus(status));
        }
    }
}
