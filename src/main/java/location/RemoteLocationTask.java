package location;

import android.os.RemoteException;

import fusedlocation.internal.SessionEventListener;

final class RemoteLocationTask
extends TextFieldView {
    final LocationClientImpl registry;
    final com.google.android.gms.common.api.internal.d_2 listenerHolder;

    RemoteLocationTask(LocationClientImpl registry,
            com.google.android.gms.common.api.internal.d_2 listenerHolder) {
        this.registry = registry;
        this.listenerHolder = listenerHolder;
    }

    @Override
    public final void accept(Object client, Object taskSource)
            throws RemoteException {
                LocationCompletionCallback completion;
                SessionEventListener listener = (SessionEventListener)client;
                o8.l_2 completer = (o8.l_2)taskSource;
                // Stops without completing the task when the holder is no longer active.
                if (!this.isActive()) {
                    return;
                }
                LocationClientImpl registry = this.registry;
                completion = new LocationCompletionCallback(registry, completer);
                try {
                    com.google.android.gms.common.api.internal.d_2.a_2 listenerKey = listenerHolder.b();
                    // A null key means there is nothing to remove, and the task is then left
                    // incomplete here.
                    if (listenerKey != null) {
                        listener.removeListener(listenerKey, completion);
                    }
                } catch (RuntimeException e) {
                    // A runtime failure during removal is reported through the task and is not
                    // thrown.
                    completer.d(e);
                }
    }
}
