// A stand-in for the Ixsafen ID-capture SDK (document and face capture for ID verification), which
// no registry serves: only what app/ixsafen/IxsafenAuth.kt calls.
package com.ixsafen.android.sdk.capture;

import android.app.Activity;
import android.content.Intent;

import com.ixsafen.android.sdk.capture.errors.IxsafenException;
import com.ixsafen.android.sdk.capture.upload.Captures;

/** The capture client: starts the capture flow; its outcome goes to an IxsafenResultListener. */
public interface Ixsafen {

    /** Starts the capture flow of the config; the result comes back to the activity under requestCode. */
    void startActivityForResult(Activity activity, int requestCode, IxsafenConfig config);

    /** Hands the capture flow's activity result to the listener. */
    void handleActivityResult(int resultCode, Intent data, IxsafenResultListener listener);

    /** The outcome of a capture flow. */
    interface IxsafenResultListener {
        void userCompleted(Captures captures);

        void userExited(ExitCode exitCode);

        void onError(IxsafenException exception);
    }
}
