/*
 * Text input used inside a FormFieldView. Its init reads the field's option params to decide the
 * IME action, autofill and password mode, then applies the shared look and an accessibility
 * delegate. Editor and key callbacks report to the ScreenActions listener. The back key clears the
 * active state on the view, on its deactivation listener and on the activity.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ViewCompat
import accessibility.FieldAccessibilityDelegate
import app.attachment.ColorUtils
import app.screens.ScreenActions
import app.util.ViewStyler
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.views.form.text.field.container.TextFieldContainer
import display.DensityUtils
import fieldlayout.DefaultTypographyStyle

@SuppressLint("ViewConstructor")
open class FormEditText(private val activity: MainActivity2, private val actionsListener: ScreenActions?, private val container: FormFieldView) : AppCompatEditText(activity, null, android.R.attr.editTextStyle) {
    var onDeactivatedListener: TextFieldContainer.OnDeactivatedListener? = null

    private val locked: Boolean
    private val nativeAutofill: Boolean

    init {
        val field = container.field
        // A locked field gets no IME action, so the keyboard shows no Next key; otherwise Next
        // moves on and reaches onEditorAction below.
        locked = field?.params?.contains("TDFieldOptionLocked") == true
        nativeAutofill = container.field?.params?.contains("TDFieldOptionNativeAutofill") == true
        setImeOptions(if (locked) EditorInfo.IME_ACTION_NONE else EditorInfo.IME_ACTION_NEXT)

        ColorUtils.applyBarColor(this, container.field!!.screen?.barColor)
        // importantForAutofill exists only from API 26; there autofill is opted out unless
        // TDFieldOptionNativeAutofill is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = if (!nativeAutofill) View.IMPORTANT_FOR_AUTOFILL_NO else View.IMPORTANT_FOR_AUTOFILL_YES
        }
        // A password field shows dots; its show/hide toggle switches them (FieldTextHelper).
        if (field?.params?.contains("TDFieldOptionPassword") == true) {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // Removing the background leaves the framing to the container; padding is 12 dp
        // horizontally and 8 dp vertically.
        setBackground(null)
        setTextColor(-0xe7e6e7)
        setHintTextColor(-0x6e6c6d)
        ViewStyler.applyTypography(this, DefaultTypographyStyle.BODY)
        val horizontalPadding = DensityUtils.dp(12)
        val verticalPadding = DensityUtils.dp(8)
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        ViewCompat.setAccessibilityDelegate(this, FieldAccessibilityDelegate(container, this, container.field))
    }

    override fun onEditorAction(actionCode: Int) {
        // On Next the listener is told this container is being left before the default focus
        // handling runs.
        if (actionCode == EditorInfo.IME_ACTION_NEXT) {
            if (actionsListener != null) {
                actionsListener.onViewDetached(container)
            }
        }
        super.onEditorAction(actionCode)
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // The listener gets the first chance at every pre-IME key; returning true consumes it.
        if (actionsListener != null && actionsListener.onKeyEvent(container, event)) {
            return true
        }
        // Back clears activation, notifies any deactivation listener and marks text input inactive
        // on the activity before the event continues.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            isActivated = false
            if (onDeactivatedListener != null) {
                onDeactivatedListener!!.onDeactivated()
            }
            activity.textInputActive = false
        }
        return super.dispatchKeyEvent(event)
    }
}
