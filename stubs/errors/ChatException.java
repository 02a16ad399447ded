// A stand-in for the QuickBlox SDK's response exception: the HTTP status of a failed QuickBlox
// request and the error messages it returned.
package errors;

import java.util.ArrayList;
import java.util.List;

public class ChatException extends Exception {
    private final int httpStatusCode;
    private final List<String> errors;

    public ChatException(int httpStatusCode, List<String> errors) {
        super(errors == null || errors.isEmpty() ? null : errors.get(0));
        this.httpStatusCode = httpStatusCode;
        this.errors = errors != null ? errors : new ArrayList<String>();
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public List<String> getErrors() {
        return errors;
    }
}
