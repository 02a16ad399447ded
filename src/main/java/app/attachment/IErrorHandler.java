/*
 * A single-method contract the validator calls on each field view.
 */
package app.attachment;

/** A field view the form validator asks whether it is in error. */
public interface IErrorHandler {
    boolean isErrorStatus();
}
