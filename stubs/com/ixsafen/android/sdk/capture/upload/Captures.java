// A stand-in for the Ixsafen ID-capture SDK (document and face capture for ID verification), which
// no registry serves: only what app/ixsafen/IxsafenAuth.kt calls.
package com.ixsafen.android.sdk.capture.upload;

/** What a completed capture flow captured (the document and the face), kept by the SDK. */
public final class Captures {
}
