// A stand-in for the Ixsafen ID-capture SDK (document and face capture for ID verification), which
// no registry serves: only what app/ixsafen/IxsafenAuth.kt calls.
package com.ixsafen.android.sdk.capture;

import android.content.Context;

import com.ixsafen.android.sdk.capture.ui.options.FlowStep;

/** What a capture flow runs with: the SDK token of the applicant and the steps it shows. */
public final class IxsafenConfig {

    public final String sdkToken;
    public final FlowStep[] flowSteps;

    private IxsafenConfig(String sdkToken, FlowStep[] flowSteps) {
        this.sdkToken = sdkToken;
        this.flowSteps = flowSteps;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private String sdkToken;
        private FlowStep[] flowSteps = new FlowStep[0];

        public Builder withSDKToken(String token) {
            sdkToken = token;
            return this;
        }

        public Builder withCustomFlow(FlowStep[] steps) {
            flowSteps = steps;
            return this;
        }

        public IxsafenConfig build() {
            return new IxsafenConfig(sdkToken, flowSteps);
        }
    }
}
