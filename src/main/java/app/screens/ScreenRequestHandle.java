/*
 * A callback for the opener of a modal form, given the submitted values keyed by field name.
 */
package app.screens;

import java.util.HashMap;

/**
 * The opener of a modal form, told the form's values (by field name) when it is submitted.
 */
public interface ScreenRequestHandle {
    void onFormSubmitted(HashMap<String, String> values);
}
