/*
 * The lock is decided once, at construction, and nothing here unlocks it. A locked input keeps its
 * text but ignores focus, typing and long presses.
 */
package app.input

import android.annotation.SuppressLint
import android.widget.LinearLayout
import app.screens.ScreenActions
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormEditText
import com.gardafen.members.sdk.views.FormFieldView

/**
 * Text input of a form field container that can be locked: a locked input keeps showing its text
 * but takes no focus, no key input and no selection.
 */
@SuppressLint("ViewConstructor")
class LockableTextInput(
    activity: MainActivity2,
    actionsListener: ScreenActions?,
    host: FormFieldView,
    isLocked: Boolean,
    field: FormField?
) : FormEditText(activity, actionsListener, host) {

    init {
        // The input fills the container's height and takes the width left beside the status icons.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        // Setting keyListener to null stops key input from editing the text, and turning off long
        // clicks stops the selection menu from opening.
        if (isLocked) {
            isFocusable = false
            isFocusableInTouchMode = false
            isCursorVisible = false
            isLongClickable = false
            keyListener = null
        }
    }
}
