// Stand-in for Play services' SafetyNet client: no attestation service can be reached here, so
// attest() gives a task that has failed, unless a test's own call has handed it the answer that
// the service would send (answerNextRequest); that answer goes to the next request only.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SafetyNetClient {

    private static String nextAnswer;

    /** The JWS the service would send to the next request; only a test hands one in. */
    public static synchronized void answerNextRequest(String jwsResult) {
        nextAnswer = jwsResult;
    }

    /**
     * This stub ignores the nonce and API key, while the Play services attestation JWS carries the
     * nonce it was sent.
     */
    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        String answer;
        synchronized (SafetyNetClient.class) {
            answer = nextAnswer;
            nextAnswer = null;
        }
        if (answer != null) {
            return Tasks.forResult(new SafetyNetApi.AttestationResponse(answer));
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED,
                "SafetyNet attestation is not available on this machine")));
    }
}
