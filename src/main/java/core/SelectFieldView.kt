/*
 * Renders a select form field as a title above a drop-down spinner, and keeps the selected flags
 * of the field's options in step with the spinner. The spinner listener turns a real choice into a
 * call to select plus a host callback, while shownPosition filters out positions the spinner
 * reports on its own. setFieldValue and reset move the spinner from code without telling the host.
 * addToRoot builds the view and hands it to the renderer's padded add.
 */
package core

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.attachment.AppFonts
import app.attachment.SelectorFieldView
import app.screens.ScreenActions
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer

/**
 * A select field: the field's title above a drop-down of its options. Choosing an option marks it
 * selected, makes its value the field value and tells the screen.
 */
@SuppressLint("ViewConstructor")
class SelectFieldView(
    context: Context,
    private val field: FormField,
    private val host: ScreenActions?,
) : LinearLayout(context), SelectorFieldView {

    private val titleView = TextView(context)
    private val spinner = Spinner(context, Spinner.MODE_DROPDOWN)
    /** The position the spinner shows; the spinner reports it again on layout, which is no choice. */
    private var shownPosition = 0

    init {
        // Links the field back to this view, so code holding the field can reach it.
        field.view = this
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        titleView.text = field.title
        // A null or empty title hides the title row entirely instead of leaving a blank line.
        titleView.visibility = if (field.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        addView(titleView)

        // Labels are built once here, so the adapter keeps these texts for the life of the view.
        val labels = field.options.map { optionText(it) }
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, labels).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        spinner.contentDescription = field.accessibilityLabel ?: field.title
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A repeat of the shown position is the spinner's own layout callback (position 0
                // on first layout, or the preselected one), not a user choice, so it is dropped.
                if (position == shownPosition) return
                shownPosition = position
                select(position)
                // An option without a value is reported to the host as an empty string, while
                // getFieldValue returns null for it.
                host?.onFieldValueChanged(field.options[position].value ?: "", field)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        addView(spinner, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The first option flagged selected in the data is shown. With none flagged, the spinner
        // stays at 0 but no option becomes selected.
        val selected = field.options.indexOfFirst { it.selected }
        if (selected >= 0) {
            shownPosition = selected
            spinner.setSelection(selected)
        }
        refresh()
    }

    /**
     * Label fallback is text, then name, then value, then empty, so an option with only value "b"
     * shows "b".
     */
    private fun optionText(option: FieldOption): String = option.text ?: option.name ?: option.value ?: ""

    private fun select(position: Int) {
        val options = field.options
        // An out-of-range position changes nothing and keeps the earlier selection.
        if (position !in options.indices) return
        // Exactly one option ends up selected, and all others are cleared.
        options.forEachIndexed { i, option -> option.selected = i == position }
    }

    /** The value of the selected option, or null when none is selected. */
    override fun getFieldValue(): Any? = field.options.firstOrNull { it.selected }?.value

    override fun getField(): FormField = field

    override fun refresh() {
        FontUtils.setFont(titleView, AppFonts.fieldTitleLabelFont())
    }

    override fun reset() {
        field.options.forEach { it.selected = false }
        shownPosition = 0
        // After reset the spinner shows the first option while no option is selected, so
        // getFieldValue returns null.
        if (field.options.isNotEmpty()) spinner.setSelection(0)
    }

    /** Selects the option whose value (or text) is [value]. */
    override fun setFieldValue(value: Any?) {
        // The value is compared as a string against both value and text, so 5 matches an option
        // whose value is "5".
        val position = field.options.indexOfFirst { it.value == value?.toString() || it.text == value?.toString() }
        // An unmatched value leaves the current selection as it was.
        if (position < 0) return
        // Setting shownPosition before setSelection makes the listener ignore the resulting
        // callback, so the host is not told of this change.
        shownPosition = position
        spinner.setSelection(position)
        select(position)
    }

    override fun getBottomMargin() = 0

    companion object {
        const val fieldType = "select"

        @JvmStatic
        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int, host: ScreenActions?): Boolean {
            return ScreenFieldRenderer.Helper.addToParentPadded(context, root, index, SelectFieldView(context, field, host), field)
        }
    }
}
