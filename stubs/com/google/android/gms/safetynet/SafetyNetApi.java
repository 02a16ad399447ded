// Stand-in for Play services' SafetyNetApi: the attestation answer type (a JWS string).
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    final class AttestationResponse {
        private final String jwsResult;

        public AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
