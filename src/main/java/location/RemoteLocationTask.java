/*
 * A remote call that asks the location client to remove a registered listener, identified by the
 * key from its ListenerHolder, and routes the outcome into a task through
 * LocationCompletionCallback.
 */
package location;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.tasks.TaskCompletionSource;

import fusedlocation.internal.SessionEventListener;

final class RemoteLocationTask
extends TextFieldView {
    final LocationClientImpl registry;
    final ListenerHolder listenerHolder;

    RemoteLocationTask(LocationClientImpl registry,
            ListenerHolder listenerHolder) {
        this.registry = registry;
        this.listenerHolder = listenerHolder;
    }

    @Override
    public final void accept(Object client, Object taskSource)
            throws RemoteException {
                LocationCompletionCallback completion;
                SessionEventListener listener = (SessionEventListener)client;
                TaskCompletionSource completer = (TaskCompletionSource)taskSource;
                // When the inherited isActive check fails, this returns without touching the
                // completion source, so the task stays pending.
                if (!this.isActive()) {
                    return;
                }
                LocationClientImpl registry = this.registry;
                completion = new LocationCompletionCallback(registry, completer);
                try {
                    ListenerHolder.ListenerKey listenerKey = listenerHolder.getListenerKey();
                    // A holder whose key is null also removes nothing and leaves the task pending.
                    if (listenerKey != null) {
                        listener.removeListener(listenerKey, completion);
                    }
                } catch (RuntimeException e) {
                    completer.trySetException(e);
                }
    }
}
