/*
 * Tests a ChatException against known errors by scanning its error strings for a substring.
 */
package core;

import java.util.Iterator;

import errors.ChatException;

public class ErrorChecker {
    public static boolean isAuthenticationError(ChatException ex) {
        return ex.getHttpStatusCode() == 422 && containsMessage(ex, "Bad Authentication data");
    }

    /**
     * Substring match that returns true at the first error containing errorMessage, and false when
     * none matches or the list is empty.
     */
    public static boolean containsMessage(ChatException ex, String errorMessage) {
        Iterator iterator = ex.getErrors().iterator();

        String msg;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            msg = (String)iterator.next();
        } while(!msg.contains(errorMessage));

        return true;
    }
}
