// A stand-in for the Ixsafen ID-capture SDK (document and face capture for ID verification), which
// no registry serves: only what app/ixsafen/IxsafenAuth.kt calls.
package com.ixsafen.android.sdk.capture;

/** Why the member left a capture flow before completing it. */
public enum ExitCode {
    USER_LEFT_ACTIVITY
}
