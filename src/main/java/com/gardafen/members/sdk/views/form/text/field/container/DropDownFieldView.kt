/*
 * Binds a form field's option list to a spinner and keeps three things in step: selectedIndex, the
 * options' selected flags and the spinner's position. Every change passes through selectIndex,
 * whether it comes from the user, the text setter, applyFieldValue, setOptions or
 * setDropdownSelection. selectIndex updates all three together, redraws the closed view and, when
 * the index really changes, runs onSelectionChanged and notifies listeners. The build-time
 * selection is applied without notifying. Popup events move the status between FOCUSED and
 * DEFAULT, and the lock and view-only params keep the spinner disabled.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.accessibility.DropDownAccessibility
import app.attachment.AppFonts
import app.attachment.ComponentStyle
import app.form.support.FieldIconFactory
import app.form.support.FieldTextHelper
import app.screen.BaseScreen
import chat.ChatProperty
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.DropDownSpinner
import com.gardafen.members.sdk.views.FormFieldView as EditableFormField
import com.gardafen.members.sdk.views.IntValueListener
import com.gardafen.members.sdk.views.PulseFullWidthSpinner
import com.gardafen.members.sdk.views.StringLookup
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

/**
 * Form field container that picks one of the field's options from a drop-down list. The text of
 * each option comes from [optionArray] (by option index); the field's value is the selected
 * option's value. Until the user or the program picks an option, the placeholder is shown.
 */
class DropDownFieldView(
    mainAct: MainActivity2,
    private val host: EditableFormField,
    controller: BaseScreen?,
    tdField: FormField,
    styleData: ComponentStyle,
    private val optionArray: StringLookup,
) : FormFieldView(tdField, mainAct, controller, styleData), DropdownField {

    override var itemChangedListener: DropdownField.ItemChangedListener? = null

    /**
     * Holds the progress spinner and the locked icon, and is added after the arrow.
     */
    override val statusContainer: ViewGroup = FieldIconFactory.createContainerLayout(mainAct, resources)
    override val spinner: ProgressSpinner = FieldIconFactory.createProgressSpinner(context)
    override val leftIcon: ImageView = FieldIconFactory.createLinearIcon(context)

    private val spinnerView = PulseFullWidthSpinner(mainAct)
    override val dropDown: View
        get() = spinnerView

    override val downArrow: ImageView = ImageView(mainAct).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER_VERTICAL }
        setImageResource(android.R.drawable.arrow_down_float)
        setColorFilter(0xFF565757.toInt())
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // A tap on the arrow opens the list like a tap on the spinner.
        setOnClickListener { if (spinnerView.isEnabled) spinnerView.performClick() }
    }

    private var selectedListener: IntValueListener? = null
    private var spinnerEventsListener: DropDownSpinner.SpinnerEventsListener? = null

    /** Index of the chosen option, or -1 while none is chosen. */
    private var selectedIndex = -1

    /**
     * Read on each use, so the adapter's count follows the field's current option list;
     * optionArray must give a string for every index below it.
     */
    private val optionCount: Int
        get() = tdField.options.size

    private val adapter = object : BaseAdapter() {
        override fun getCount() = optionCount

        override fun getItem(position: Int): Any = optionArray.getString(position)

        override fun getItemId(position: Int) = position.toLong()

        // The closed spinner shows the chosen option, or the placeholder while none is chosen.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = (convertView as? TextView) ?: createTextView(false)
            // The closed view ignores position and shows selectedIndex, so the spinner's own
            // position 0 never appears as a choice while nothing is chosen.
            if (selectedIndex < 0) {
                view.text = FieldTextHelper.getPlaceholder(tdField) ?: ""
            } else {
                view.text = optionArray.getString(selectedIndex)
            }
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A list row reuses convertView when it is a TextView; otherwise a new row is made
            // with wider padding and several lines.
            val view = (convertView as? TextView) ?: createTextView(true)
            view.text = optionArray.getString(position)
            return view
        }
    }

    init {
        spinnerView.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        spinnerView.background = null
        spinnerView.adapter = adapter
        spinnerView.setSpinnerEventsListener(object : DropDownSpinner.SpinnerEventsListener {
            override fun onPopupOpened() {
                status = FieldContainer.FieldStatus.FOCUSED
                spinnerEventsListener?.onPopupOpened()
            }

            override fun onPopupClosed() {
                // Only a FOCUSED status is reset, so an ERROR or WARNING set while the list was
                // open survives its closing.
                if (status == FieldContainer.FieldStatus.FOCUSED) {
                    status = FieldContainer.FieldStatus.DEFAULT
                }
                spinnerEventsListener?.onPopupClosed()
            }
        })
        spinnerView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner reports its first position when laid out; only a pick from the
                // open list (or a real change) selects an option.
                if (position == selectedIndex) return
                if (selectedIndex < 0 && !spinnerView.isPopupOpen) return
                // selectIndex sets selectedIndex before calling setSelection, so the callback that
                // setSelection triggers sees an equal position and returns; a user pick therefore
                // notifies once.
                selectIndex(position, true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // The delegate asks for selectedText each time, so accessibility reads the current choice
        // and not the one made at build time.
        ViewCompat.setAccessibilityDelegate(
            spinnerView,
            DropDownAccessibility(spinnerView, tdField) { selectedText() }
        )

        addView(leftIcon)
        addView(spinnerView)
        addView(downArrow)
        statusContainer.addView(spinner)
        statusContainer.addView(lockedIcon)
        addAsyncViews(statusContainer)
        addView(statusContainer)

        // false keeps listeners quiet at build time, but onSelectionChanged still runs when an
        // option is preselected.
        selectIndex(initialIndex(), false)
        applyViewOnlyOption()
        // A locked field starts disabled.
        if (tdField.params?.contains("TDFieldOptionLocked") == true) {
            isEnabled = false
        }
    }

    private fun createTextView(dropDownRow: Boolean): TextView =
        TextView(context).apply {
            // 12 dp for list rows and 4 dp for the closed view: at density 2.0 that is 24 px and 8
            // px.
            val padding = (if (dropDownRow) 12 else 4) * resources.displayMetrics.density
            setPadding(padding.toInt(), padding.toInt(), padding.toInt(), padding.toInt())
            gravity = Gravity.CENTER_VERTICAL
            setSingleLine(!dropDownRow)
            FontUtils.setFont(this, AppFonts.fieldBodyFont())
        }

    /** The option named by the field's text, else the first option marked selected, else none. */
    private fun initialIndex(): Int {
        val text = tdField.text
        if (!text.isNullOrEmpty()) {
            val index = indexOfValue(text)
            if (index >= 0) return index
        }
        // indexOfFirst gives -1 when no option is marked, so the placeholder shows.
        return tdField.options.indexOfFirst { it.selected }
    }

    private fun indexOfValue(value: String): Int {
        val options = tdField.options
        // Matches are tried by value, then by name, then by displayed or option text, and the
        // first match of the first kind wins. With values "1" and "2" and names "a" and "b", "b"
        // matches no value and gives index 1 by name.
        options.indexOfFirst { it.value == value }.let { if (it >= 0) return it }
        options.indexOfFirst { it.name == value }.let { if (it >= 0) return it }
        return options.indices.firstOrNull { optionArray.getString(it) == value || options[it].text == value } ?: -1
    }

    private fun selectIndex(index: Int, notify: Boolean) {
        // Out-of-range indexes clear the choice: with three options, 5 or -3 becomes -1.
        val newIndex = if (index in 0 until optionCount) index else -1
        val changed = newIndex != selectedIndex
        selectedIndex = newIndex
        // Exactly the chosen option is flagged selected, and none when the choice is cleared, so
        // the field's options record the same choice as the view.
        tdField.options.forEachIndexed { i, option -> option.selected = i == newIndex }
        // On a clear the spinner keeps its old position, and the closed view still shows the
        // placeholder because getView reads selectedIndex.
        if (newIndex >= 0 && spinnerView.selectedItemPosition != newIndex) {
            spinnerView.setSelection(newIndex)
        }
        // Redraws the closed view, which would otherwise keep its old text when only selectedIndex
        // changed.
        adapter.notifyDataSetChanged()
        // Re-selecting the current index runs no callbacks.
        if (changed) {
            onSelectionChanged()
            if (notify) {
                selectedListener?.onIntValueChanged(newIndex)
                itemChangedListener?.onItemChanged()
            }
        }
    }

    private fun selectedText(): String? =
        if (selectedIndex >= 0) optionArray.getString(selectedIndex) else null

    override fun onSelectionChanged() {
        // A choice clears an error shown for the field.
        if (selectedIndex >= 0 && (status == FieldContainer.FieldStatus.ERROR || status == FieldContainer.FieldStatus.WARNING)) {
            status = FieldContainer.FieldStatus.DEFAULT
        }
        spinnerView.contentDescription = selectedText()
    }

    override fun setDropDownSelectedListener(listener: IntValueListener?) {
        selectedListener = listener
    }

    override fun setDropdownSelection(selection: Int) {
        // Selecting from code notifies listeners just like a user pick.
        selectIndex(selection, true)
    }

    override fun setSpinnerEventListener(listener: DropDownSpinner.SpinnerEventsListener?) {
        spinnerEventsListener = listener
    }

    /** Selects the option a chat property names (by option name in its data, or by its value). */
    override fun setOptions(options: ChatProperty?) {
        options ?: return
        // The option name is read only when the key is present and not JSON null; it then outranks
        // the property's value and must match a name exactly.
        val optionName = options.data?.takeIf { it.has("fieldOptionName") && !it.isNull("fieldOptionName") }
            ?.optString("fieldOptionName")
        val index = when {
            optionName != null -> tdField.options.indexOfFirst { it.name == optionName }
            options.value != null -> indexOfValue(options.value)
            else -> -1
        }
        // An IS_SELECTED "false" clears the choice only when it names the current option; naming
        // another option, or none while something is chosen, leaves the choice alone.
        if (options.type == ChatProperty.PropertyType.IS_SELECTED && options.value == "false") {
            if (index == selectedIndex) selectIndex(-1, true)
            return
        }
        selectIndex(index, true)
    }

    override var text: String
        get() = selectedText() ?: ""
        set(value) {
            // An empty string clears the choice, and so does a value that matches no option, since
            // indexOfValue gives -1.
            selectIndex(if (value.isEmpty()) -1 else indexOfValue(value), true)
        }

    override val displayText: String
        get() = text

    /** The chosen option's value, or its text when it has no value; empty while none is chosen. */
    override fun resolveFieldValue(): String {
        // getOrNull turns -1 into null, giving "" while nothing is chosen.
        val option = tdField.options.getOrNull(selectedIndex) ?: return ""
        // An option with value "" and text "Other" resolves to "Other".
        return option.value?.takeIf { it.isNotEmpty() } ?: (option.text ?: "")
    }

    override fun applyFieldValue(value: String?) {
        // Null is ignored and keeps the choice, while an empty string clears it.
        value ?: return
        selectIndex(if (value.isEmpty()) -1 else indexOfValue(value), true)
    }

    override fun setLoading(loading: Boolean) {
        spinner.visibility = if (loading) View.VISIBLE else View.GONE
        spinner.isSpinning = loading
        // The arrow hides while the progress spinner shows and returns when loading ends.
        downArrow.visibility = if (loading) View.GONE else View.VISIBLE
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        spinnerView.isEnabled = enabled
        // A disabled field keeps its arrow but dims it to 40 percent opacity.
        downArrow.alpha = if (enabled) 1f else 0.4f
    }

    override fun setContainerFocusable(focusable: Boolean) {
        spinnerView.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        spinnerView.isFocusableInTouchMode = focusable
    }

    override fun onViewOnlyStatus() {
        spinnerView.isEnabled = false
        // View-only hides the arrow, unlike onDisabledStatus, which leaves it shown.
        downArrow.visibility = View.GONE
    }

    override fun onDisabledStatus() {
        spinnerView.isEnabled = false
    }

    override fun onDefaultStatus() {
        // A locked or view-only field is not re-enabled when its status returns to default.
        if (tdField.params?.contains("TDFieldOptionLocked") != true &&
            tdField.params?.contains("TDFieldOptionViewOnly") != true
        ) {
            spinnerView.isEnabled = true
            downArrow.visibility = View.VISIBLE
        }
    }
}
