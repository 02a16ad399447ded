package app.attachment;

/**
 * A field view whose value is the option the user selected (e.g. the server environment list);
 * getFieldValue gives the selected option's value.
 */
public interface SelectorFieldView extends FormFieldView {
}
