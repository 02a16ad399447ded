package app.attachment;

import com.gardafen.members.sdk.data.FormField;

public interface FormFieldView {

    /** Returns the current value of the field */
    Object getFieldValue();

    /** Return the field related to this view */
    FormField getField();

    void refresh();

    void reset();

    void setFieldValue(Object value);

    /**
     * Bottom margin in pixels, used when laying out the form.
     */
    int getBottomMargin();
}
