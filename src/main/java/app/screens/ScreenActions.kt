package app.screens

import android.view.KeyEvent
import app.delegates.FieldDelegate
import app.delegates.ScreenDelegate
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormFieldView

/**
 * Combines field and screen delegate callbacks with screen-level access such as id, title and
 * data.
 */
interface ScreenActions : FieldDelegate, ScreenDelegate {
    fun getScreenId(): String
    fun setTitle(title: String)
    fun getScreenData(): Screen?
    fun onFieldAction(action: FieldAction?, field: FormField?)
    /**
     * Returns whether the key event was handled.
     */
    fun onKeyEvent(view: FormFieldView?, event: KeyEvent): Boolean
    fun onViewDetached(view: FormFieldView?)
    fun onFieldValueChanged(newValue: String, field: FormField)
    /** The screen's properties (its data), e.g. the chat colors its bubbles fall back to. */
    fun getProperties(): Any?
    /** The screen states a field's action event sets (an entry of the field's "actionEventStates"). */
    fun updateStates(states: org.json.JSONArray)
}
