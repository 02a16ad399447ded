// Stand-in for the program's server: the offer of biometric sign-in after a password sign-in.
// A member who has not been offered it yet and signs in on a device that reports
// supported_biometrics gets the BiometricsOptIn screen before the home screen, once.
package stubserver;

import java.util.List;
import java.util.Map;

final class BiometricsOptIn {

    private BiometricsOptIn() {
    }

    /** The sign-in answer, its step turned to the offer when it is due; the offer is then made. */
    static Map<String, Object> offer(Map<String, Object> signedIn, MemberStore.Member member, Object supportedBiometrics) {
        if (!member.biometricsOffered && supportedBiometrics instanceof List && !((List<?>) supportedBiometrics).isEmpty()) {
            member.biometricsOffered = true;
            signedIn.put("actions", List.of(StubServer.action("screen", "BiometricsOptIn")));
        }
        return signedIn;
    }
}
