// A stand-in for the Ixsafen ID-capture SDK (document and face capture for ID verification), which
// no registry serves: only what app/ixsafen/IxsafenAuth.kt calls.
package com.ixsafen.android.sdk.capture.ui.options;

/** The steps a capture flow can show, in the order given to withCustomFlow. */
public enum FlowStep {
    WELCOME,
    CAPTURE_DOCUMENT,
    CAPTURE_FACE,
    FINAL
}
