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

    default boolean isInErrorState() {
        return hasErrorStatus();
    }

    default boolean isValid() {
        return !hasErrorStatus();
    }

    /** The message to show when the value is invalid, or null for the form's generic message. */
    default String getFieldErrorMessage() {
        return null;
    }
}
