// A stand-in for the Ixsafen ID-capture SDK (document and face capture for ID verification), which
// no registry serves: only what app/ixsafen/IxsafenAuth.kt calls.
package com.ixsafen.android.sdk.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixsafen.android.sdk.capture.errors.IxsafenException;
import com.ixsafen.android.sdk.capture.upload.Captures;

/** Makes the capture client for a context. */
public final class IxsafenFactory {

    private final Ixsafen client;

    private IxsafenFactory(Context context) {
        client = new Ixsafen() {
            @Override
            public void startActivityForResult(Activity activity, int requestCode, IxsafenConfig config) {
                activity.startActivityForResult(new Intent(activity, CaptureActivity.class)
                        .putExtra("sdk_token", config.sdkToken)
                        .putExtra("steps", java.util.Arrays.toString(config.flowSteps)), requestCode);
            }

            @Override
            public void handleActivityResult(int resultCode, Intent data, IxsafenResultListener listener) {
                if (resultCode == Activity.RESULT_OK) {
                    listener.userCompleted(new Captures());
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    listener.userExited(ExitCode.USER_LEFT_ACTIVITY);
                } else {
                    listener.onError(new IxsafenException("The capture flow ended with result " + resultCode));
                }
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
