/*
 * Derives every validity query from hasErrorStatus through default methods that chain to one
 * another, so implementers need to supply only the status.
 */
package app.attachment;

/**
 * A form field view that validates its value and shows its error. The status queries all answer
 * from hasErrorStatus; a field is valid while it holds no error, unless it checks its value itself.
 */
public interface ErrorAwareField extends ErrorAware, IErrorHandler {

    @Override
    default boolean isErrorStatus() {
        return hasErrorStatus();
    }

    default boolean isValid() {
        return !hasErrorStatus();
    }

    default boolean hasError() {
        return hasErrorStatus();
    }

    /** Whether the value itself is acceptable (e.g. one of the field's options). */
    default boolean isValueValid() {
        // Routed through isValid, so overriding isValid also changes isValueValid and validate
        // unless those are overridden too.
        return isValid();
    }

    /** Checks the field (a composite field checks each part); true when it is valid. */
    default boolean validate() {
        return isValid();
    }

    /** The message to show when the value is invalid, or null for the form's generic message. */
    default String getFieldErrorMessage() {
        return null;
    }
}
