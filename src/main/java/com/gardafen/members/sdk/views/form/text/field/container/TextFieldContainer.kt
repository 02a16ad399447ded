package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.widget.EditText

/**
 * Extended field container for text-based inputs with clear button and action listeners.
 *
 * Text field containers provide additional functionality beyond basic field containers:
 * - Clear button for removing entered text
 * - Input view (EditText) for viewing/editing values
 * - Listeners for activation and deactivation events
 */
interface TextFieldContainer : FieldContainer {

    /**
     * Passing null removes the current listener.
     */
    var editTextActionListener: EditTextActionListener?

    /**
     * Null when the field has no clear button.
     */
    val closeButton: View?

    val textInputView: EditText;

    /**
     * Passing null removes the listener; only one listener is held at a time.
     */
    var onDeactivatedListener: OnDeactivatedListener?

    /**
     * Listener for text input deactivation events.
     */
    fun interface OnDeactivatedListener {
        // Called after the container has handled its own reset on losing activation.
        fun onDeactivated()
    }

    /**
     * Listener notified when the text input is activated.
     */
    fun interface EditTextActionListener {
        /**
         * Called each time the input becomes active.
         */
        fun onAction()
    }
}
