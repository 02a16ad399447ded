/*
 * Wraps NumberPicker so that one listener hears each user pick exactly once. The picker's
 * value-change and scroll listeners share scrollState and changedWhileScrolling. A change while
 * idle is reported at once. Changes during a drag or fling only raise the flag, and the return to
 * idle sends the single report.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.NumberPicker
import app.attachment.AppFonts
import com.gardafen.members.sdk.data.FontUtils

/**
 * A number picker that tells one listener when the user has picked a new value: after the wheel
 * comes to rest, or at once for a change made without scrolling (a tap or a key). Setting
 * [position] from code does not tell the listener.
 */
class ObservableNumberPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.numberPickerStyle
) : NumberPicker(context, attrs, defStyleAttr) {

    /** Hears each value the user picks. */
    fun interface OnNumberPickerActionListener {
        fun onValuePicked()
    }

    private var actionListener: OnNumberPickerActionListener? = null
    private var scrollState = NumberPicker.OnScrollListener.SCROLL_STATE_IDLE
    private var changedWhileScrolling = false

    init {
        // This uses the picker's only value-change and scroll listener slots; setting either
        // listener from outside replaces these and stops the reports.
        setOnValueChangedListener { _, _, _ ->
            if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                actionListener?.onValuePicked()
            } else {
                // A drag across several values raises the flag many times but leads to a single
                // report at rest.
                changedWhileScrolling = true
            }
        }
        setOnScrollListener { _, state ->
            scrollState = state
            // A scroll that ends without any value change reports nothing, because the flag was
            // never raised.
            if (state == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE && changedWhileScrolling) {
                changedWhileScrolling = false
                actionListener?.onValuePicked()
            }
        }
    }

    fun setOnNumberPickerActionListener(listener: OnNumberPickerActionListener?) {
        actionListener = listener
    }

    /** The index of the shown value (from minValue); setting it moves the wheel there. */
    var position: Int
        get() = value
        set(newPosition) {
            // Out-of-range positions land on the nearest end; for example, with minValue 0 and
            // maxValue 9, setting 12 gives 9.
            value = newPosition.coerceIn(minValue, maxValue)
        }

    /** Gives the shown numbers the app's body font again (after a font change). */
    fun refreshFont() {
        // Only direct EditText children get the font; these are the picker's own input text.
        for (i in 0 until childCount) {
            (getChildAt(i) as? EditText)?.let { FontUtils.setFont(it, AppFonts.fieldBodyFont()) }
        }
        invalidate()
    }
}
