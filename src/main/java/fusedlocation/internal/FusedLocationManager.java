/*
 * Client-side entry point for the location service. Most public calls first check that the client
 * is connected, then fetch the service through ServiceSupplier and make one binder call. Adapters
 * sit in three maps keyed by ListenerKey, each guarded by synchronizing on that map, so removal
 * can send the service the adapter binder it was given; removeAllUpdates sends a removal for every
 * stored value and empties the maps. mockMode records the last value setMockMode sent
 * successfully.
 */
package fusedlocation.internal;

import android.content.Context;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;

import location.LocationRequestData;

public final class FusedLocationManager {
    private final Context context;
    private boolean mockMode = false;
    /**
     * One adapter per LocationCallback key; the stored adapter is what removal later sends and
     * releases.
     */
    private final Map<ListenerHolder.ListenerKey<LocationCallback>, LocationCallbackAdapter> listenerAdapters = new HashMap();
    private final Map<ListenerHolder.ListenerKey<?>, CallbackPlaceholder> fusedCallbacks = new HashMap();
    private final Map<ListenerHolder.ListenerKey<LocationListener>, LocationListenerAdapter> locationListeners = new HashMap();

    private final ServiceSupplier serviceConnector;

    /**
     * Each call first checks that the client is connected and only then fetches the service.
     */
    public final Location getLastLocationFor(String packageName) throws RemoteException {
        ((ServiceSupplier) this.serviceConnector).client.checkClientConnected();
        return ((ServiceSupplier) this.serviceConnector).a().getLastLocationForPackage(packageName);
    }

    @Deprecated
    public final Location getLastLocation() throws RemoteException {
        ((ServiceSupplier) this.serviceConnector).client.checkClientConnected();
        return ((ServiceSupplier) this.serviceConnector).a().getLastLocation();
    }

    public final void requestLocationUpdates(LocationRequestData request, ListenerHolder<LocationCallback> listenerHolder, FusedLocationCallback callback) throws RemoteException {
        ((ServiceSupplier) this.serviceConnector).client.checkClientConnected();
        ListenerHolder.ListenerKey<LocationCallback> listenerKey = listenerHolder.getListenerKey();
        LocationCallbackAdapter adapter;
        // A holder without a key gets no adapter, so the method returns without storing or sending
        // anything.
        if (listenerKey == null) {
            adapter = null;
        } else {
            synchronized(this.listenerAdapters) {
                LocationCallbackAdapter existing = this.listenerAdapters.get(listenerKey);
                adapter = existing;
                if (existing == null) {
                    adapter = new LocationCallbackAdapter(listenerHolder);
                }

                this.listenerAdapters.put(listenerKey, adapter);
            }
        }

        // Past this check the callback is cast to IBinder, so it must itself be a binder object
        // such as a FusedLocationCallbackStub; a null callback passes through.
        if (adapter == null) {
            return;
        }
        ((ServiceSupplier) this.serviceConnector).a().sendRequest(new LocationUpdateRequest(1, request, null, null, adapter, (IBinder) callback));
    }

    public final void removeLocationUpdates(ListenerHolder.ListenerKey<LocationCallback> listenerKey, FusedLocationCallback callback) throws RemoteException {
        ((ServiceSupplier) this.serviceConnector).client.checkClientConnected();

        // Runs after the connection check, so a disconnected client fails before a null key is
        // noticed; a null key throws NullPointerException.
        Preconditions.checkNotNull(listenerKey, "Invalid null listener key");
        synchronized(this.listenerAdapters) {
            // Removing under the lock means two concurrent removals of one key send at most one
            // removal request; an unknown key sends nothing.
            LocationCallbackAdapter adapter = this.listenerAdapters.remove(listenerKey);
            if (adapter != null) {
                // Clearing the holder before telling the service keeps late results from reaching
                // the app's callback.
                adapter.release();
                ((ServiceSupplier) this.serviceConnector).a().sendRequest(LocationUpdateRequest.forCallbackRemoval(adapter, callback));
            }

        }
    }

    public final void setMockMode(boolean enabled) throws RemoteException {
        ((ServiceSupplier) this.serviceConnector).client.checkClientConnected();
        ((ServiceSupplier) this.serviceConnector).a().setMockModeEnabled(enabled);
        // Set only after the service call returns, so a call that throws leaves the flag as it
        // was.
        this.mockMode = enabled;
    }

    public final void removeAllUpdates() throws RemoteException {
        // No connection check runs here; if a send throws midway, the current and later maps keep
        // their entries while earlier ones are already cleared.
        Iterator iterator;
        synchronized(this.locationListeners) {
            iterator = this.locationListeners.values().iterator();

            while(iterator.hasNext()) {
                LocationListenerAdapter listenerAdapter = (LocationListenerAdapter)iterator.next();
                if (listenerAdapter != null) {
                    ((ServiceSupplier) this.serviceConnector).a().sendRequest(LocationUpdateRequest.forListenerRemoval(listenerAdapter, (FusedLocationCallback)null));
                }
            }

            this.locationListeners.clear();
        }

        synchronized(this.listenerAdapters) {
            iterator = this.listenerAdapters.values().iterator();

            while(iterator.hasNext()) {
                LocationCallbackAdapter callbackAdapter = (LocationCallbackAdapter)iterator.next();
                if (callbackAdapter != null) {
                    ((ServiceSupplier) this.serviceConnector).a().sendRequest(LocationUpdateRequest.forCallbackRemoval(callbackAdapter, (FusedLocationCallback)null));
                }
            }

            this.listenerAdapters.clear();
        }

        synchronized(this.fusedCallbacks) {
            iterator = this.fusedCallbacks.values().iterator();

            while(iterator.hasNext()) {
                CallbackPlaceholder placeholder = (CallbackPlaceholder)iterator.next();
                // Fused callbacks are removed through registerFusedCallback, using 2 in the
                // versionCode field, no orientation request, the placeholder as listener binder
                // and no callback.
                if (placeholder != null) {
                    ((ServiceSupplier) this.serviceConnector).a().registerFusedCallback(new FusedLocationUpdateRequest(2, null, placeholder, null));
                }
            }

            this.fusedCallbacks.clear();
        }
    }

    public final void resetMockMode() throws RemoteException {
        // When mock mode was never enabled here, neither the connection check nor the service call
        // runs.
        if (this.mockMode) {
            this.setMockMode(false);
        }

    }

    public FusedLocationManager(Context context, ServiceSupplier serviceSupplier) {
        this.context = context;
        this.serviceConnector = serviceSupplier;
    }
}
