package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import app.attachment.TimedEventListener

/**
 * Defines the contract for form field containers that handle status icons, focus states, and validation.
 */
interface FieldContainer {

    /**
     * Flag a container exposes to skip its normal validity outcome.
     */
    var bypassIsValid: Boolean

    var text: String
    /**
     * One of FieldStatus; the focused, default and other states drive icon and focus behavior.
     */
    var status: FieldStatus
    /**
     * Nullable; a null value may be ignored by implementations.
     */
    var fieldValue: String?
    var itemChangedListener: DropdownField.ItemChangedListener?

    enum class FieldStatus {
        DEFAULT,
        WARNING,
        ERROR,
        FOCUSED,
        VIEW_ONLY,
        DISABLED
    }

    /**
     * Sets a listener for async validation events.
     *
     * @param textWatcher The listener to notify of validation requests
     */
    var asyncValidationListener: TimedEventListener?

    /**
     * Both views are nullable; an implementation may provide neither.
     */
    val leftIcon: View?
    val statusContainer: ViewGroup?

    fun setContainerEnabled(enabled: Boolean)

    /**
     * Applies to the container's focus target, which may be an inner input view rather than the
     * container.
     */
    fun setContainerFocusable(b: Boolean)

    fun setContainerFocusableInTouchMode(b: Boolean)
}
