// A stand-in for the Ixsafen ID-capture SDK (document and face capture for ID verification), which
// no registry serves: only what app/ixsafen/IxsafenAuth.kt calls.
package com.ixsafen.android.sdk.capture.errors;

/** A capture flow failed. */
public class IxsafenException extends Exception {
    public IxsafenException(String message) {
        super(message);
    }
}
