// Stand-in for Play services' SafetyNet entry point (its library is not served by a registry).
// Device attestation is a service of Google's that can't be had here: the client it hands out
// answers every request with a failure, so the program's own failure path runs (unless a test hands
// it the service's answer: SafetyNetClient.answerNextRequest).
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {

    private SafetyNet() {
    }

    /**
     * This stub ignores the context, while Play services builds the client on it.
     */
    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
