package location;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * An interface for a remote location listener over IPC.
 */
public interface ILocationListener
extends IInterface {

    /**
     * Called across the process boundary, so the call can fail with a RemoteException.
     */
    void onLocationChanged(Location location)
            throws RemoteException;

}
