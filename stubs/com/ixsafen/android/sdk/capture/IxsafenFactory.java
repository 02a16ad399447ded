// A stand-in for the Ixsafen ID-capture SDK (document and face capture for ID verification), which
// no registry serves: only what app/ixsafen/IxsafenAuth.kt calls.
package com.ixsafen.android.sdk.capture;

import android.app.Activity;
import android.content.Context;

/** Makes the capture client for a context. */
public final class IxsafenFactory {

    private final Ixsafen client;

    private IxsafenFactory(Context context) {
        client = new Ixsafen() {
            @Override
            public void startActivityForResult(Activity activity, int requestCode, IxsafenConfig config) {
                // The stand-in has no capture screens to open: the flow is not started, so no result
                // comes back under requestCode.
            }
        };
    }

    public static IxsafenFactory create(Context context) {
        return new IxsafenFactory(context);
    }

    public Ixsafen getClient() {
        return client;
    }
}
