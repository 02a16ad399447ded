/*
 * A picker row: an optional title above a value line with a down arrow that opens a single-choice
 * dialog. selectedIndex is the only selection state, and select is the one path that writes it.
 * select mirrors the index into the options' selected flags and the field's text, then redraws.
 * Only picks made in the dialog notify the screen and the field's click action; reset and
 * setFieldValue select silently. initialIndex is worked out once and is what reset returns to.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.attachment.AppFonts
import app.attachment.FormFieldView
import app.screen.BaseScreen
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer

/**
 * A choice among the field's options: the title, then the chosen option's text (or the
 * placeholder). A tap opens a list of the options; a pick marks that option selected, stores its
 * value in the field's text and tells the screen.
 */
@SuppressLint("ViewConstructor")
class PickerFieldView(
    context: Context,
    private val field: FormField,
    private val screen: BaseScreen?,
) : LinearLayout(context), FormFieldView {

    private val titleView = TextView(context)
    private val valueView = TextView(context)
    /**
     * The first option flagged as selected wins; otherwise, the first option whose value or text
     * equals the field's text. For example, options with values "a" and "b", none flagged, and
     * text "b" give 1. Empty text matches nothing, which gives -1 and shows the placeholder.
     */
    private val initialIndex = field.options.indexOfFirst { it.selected }
        .takeIf { it >= 0 }
        ?: field.options.indexOfFirst { !field.text.isNullOrEmpty() && (it.value == field.text || it.text == field.text) }
    private var selectedIndex = initialIndex

    init {
        field.view = this
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        if (!field.title.isNullOrEmpty()) {
            titleView.text = field.title
            FontUtils.setFont(titleView, AppFonts.fieldTitleLabelFont())
            addView(titleView)
        }
        FontUtils.setFont(valueView, AppFonts.fieldBodyFont())
        valueView.gravity = Gravity.CENTER_VERTICAL
        // The minimum height is 44 dp; at density 2 that is 88 px.
        valueView.minHeight = (44 * resources.displayMetrics.density).toInt()
        valueView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0)
        addView(valueView)
        showSelection()
        // While disabled, taps are swallowed rather than passed on, since the view stays
        // clickable.
        setOnClickListener { if (isEnabled) openPicker() }
        isClickable = true
    }

    private fun openPicker() {
        // A null option text becomes an empty row, so the row positions still line up with the
        // option indices.
        val texts = field.options.map { it.text ?: "" }.toTypedArray()
        AlertDialog.Builder(context)
            .setTitle(field.title)
            .setSingleChoiceItems(texts, selectedIndex) { dialog, which ->
                select(which, true)
                // Dismissing after select makes one tap both pick and close; Cancel changes
                // nothing.
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun select(index: Int, notify: Boolean) {
        // Any index out of range, including -1 from a failed lookup, clears the selection: no
        // option is flagged and the text becomes empty.
        selectedIndex = if (index in field.options.indices) index else -1
        field.options.forEachIndexed { i, option -> option.selected = i == selectedIndex }
        field.text = selectedValue() ?: ""
        showSelection()
        if (notify) {
            // The screen receives the stored value, not the text shown to the user.
            screen?.onFieldValueChanged(field.text, field)
            field.clickActionListener?.onClick(field)
        }
    }

    private fun selectedValue(): String? {
        val option = field.options.getOrNull(selectedIndex) ?: return null
        // An empty or null value falls back to the text; for example, value "" with text "Other"
        // gives "Other".
        return option.value?.takeIf { it.isNotEmpty() } ?: option.text
    }

    private fun showSelection() {
        val option = field.options.getOrNull(selectedIndex)
        valueView.text = option?.text ?: field.placeholder
        // Without a selection, the placeholder is shown dimmed to 60% opacity.
        valueView.alpha = if (option == null) 0.6f else 1f
    }

    override fun getFieldValue(): Any? = selectedValue()

    override fun getField(): FormField = field

    override fun refresh() {
        FontUtils.setFont(titleView, AppFonts.fieldTitleLabelFont())
        FontUtils.setFont(valueView, AppFonts.fieldBodyFont())
    }

    override fun reset() = select(initialIndex, false)

    override fun setFieldValue(value: Any?) {
        val text = value?.toString() ?: return
        // Text that matches no option's value or text clears the selection; null input leaves it
        // unchanged.
        select(field.options.indexOfFirst { it.value == text || it.text == text }, false)
    }

    override fun getBottomMargin() = 0

    companion object {
        const val TYPE = "pickerField"

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int, screen: BaseScreen?): Boolean {
            val view = PickerFieldView(context, field, screen)
            val added = ScreenFieldRenderer.Helper.addToParent(context, root, index, view, field)
            ScreenFieldRenderer.Helper.applyFieldPadding(context, field)
            return added
        }
    }
}
