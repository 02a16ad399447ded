package location;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import fusedlocation.internal.FusedLocationCallbackStub;

final class LocationCompletionCallback
extends FusedLocationCallbackStub {

    final o8.l_2 completer;

    LocationCompletionCallback(LocationClientImpl client,
            o8.l_2 completer) {
        this.completer = completer;
    }

    @Override
    public final void onFlush() {
    }

    @Override
    public final void onLocationResult(fusedlocation.internal.FusedLocationResult locationResult)
            throws RemoteException {

        Status status = locationResult.getStatus();
        // A missing status is turned into an error, code 8, and is not treated as success.
        if (status == null) {
            this.completer.d(new a7.b_2(new Status(8, "Got null status from location service")));
        } else if (status.p0() == 0) {
            this.completer.c(true);
        } else {
            // Any other status is converted to an exception.
            this.completer.d(d7.b_2.a(status));
        }
    }
}
