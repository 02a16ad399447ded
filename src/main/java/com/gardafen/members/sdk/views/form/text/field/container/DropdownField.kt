/*
 * A contract for dropdown containers: a loading-capable field container with a down arrow, option
 * setting, selection by index and spinner event listeners. It also defines ItemChangedListener,
 * which the text containers hold too.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import com.gardafen.members.sdk.views.DropDownSpinner
import com.gardafen.members.sdk.views.IntValueListener
import chat.ChatProperty

interface DropdownField : FieldContainer, LoadingFieldContainer {
    val downArrow: View?
    val dropDown: View?
    fun setDropDownSelectedListener(listener: IntValueListener?)
    fun setDropdownSelection(selection: Int)
    fun onSelectionChanged()
    fun setSpinnerEventListener(listener: DropDownSpinner.SpinnerEventsListener?)
    fun setOptions(options: ChatProperty?)
    interface ItemChangedListener {
        fun onItemChanged()
    }
}
