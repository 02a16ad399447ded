// A stand-in for the QuickBlox SDK's response exception: the HTTP status of a failed QuickBlox
// request and the error messages it returned, as ErrorChecker reads them.
package errors;

import java.util.ArrayList;
import java.util.List;

public class ChatException extends Exception {
    private int httpStatusCode;
    private final List<String> errors = new ArrayList<>();

    /**
     * Always 0 here, and getErrors is always empty; QuickBlox fills both from the failed response.
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public List<String> getErrors() {
        return errors;
    }
}
