package location;

/**
 * Provides utility methods to sanitize status codes.
 */
@Deprecated
public final class LocationStatusUtils {

    /**
     * Validates a status code.
     * 
     * @param code A status code to validate.
     * @return the code if it is known, otherwise 1.
     */
    public static int sanitizeStatusCode(int code) {
        // Codes 0 and 1 and the range 1000 to 1005 are kept; anything else, negative numbers
        // included, becomes 1. For example, 7 gives 1 and 1003 stays 1003.
        if (!(code >= 0 && code <= 1)) {
            if (!(code >= 1000 && code < 1006)) {
                return 1;
            }
        }
        return code;
    }

    /**
     * Converts a status code to a status object, mapping code 1 to 13.
     * 
     * @param code A status code.
     * @return a status object.
     */
    public static com.google.android.gms.common.api.Status toStatus(int code) {
        com.google.android.gms.common.api.Status status;
        // Code 1 is the generic fallback from sanitizeStatusCode, and it is reported as status 13;
        // every other code passes through unchanged.
        if (code == 1) {
            status  = new com.google.android.gms.common.api.Status(13);
        } else {
            status  = new com.google.android.gms.common.api.Status(code);
        }
        return status;
    }
}
