/*
 * Builds a one-line whole-number stepper for a form field: a title that takes the spare width,
 * then a minus button, the number and a plus button. The bounds and step are read once from the
 * field's data through intData, and the starting number comes from the field's text, kept within
 * those bounds. Every change goes through setNumber, whether it comes from a button, setFieldValue
 * or reset. setNumber clamps the number, ignores a change to the same number, writes the field's
 * text, redraws and announces. showValue keeps each button disabled at its bound and while the
 * whole view is disabled.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.attachment.AppFonts
import app.attachment.FormFieldView
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer

/**
 * A whole-number entry: the field's title, then "-" and "+" buttons around the current number.
 * The number starts at the field's text; the field's data may give "min", "max" and "step".
 * Each change is written back to the field's text.
 */
@SuppressLint("ViewConstructor")
class NumberFieldView(context: Context, private val field: FormField) : LinearLayout(context), FormFieldView {

    private val min: Int = intData("min") ?: Int.MIN_VALUE
    private val max: Int = intData("max") ?: Int.MAX_VALUE
    /**
     * A step of zero or below becomes 1, so each button always moves in its own direction; for
     * example, a "step" of "-3" gives 1.
     */
    private val step: Int = (intData("step") ?: 1).coerceAtLeast(1)
    /**
     * Text takes priority over the data's "min". Missing or unparseable text falls back to "min",
     * then to 0, and the result is clamped; text "abc" with min 5 gives 5, and text "120" with max
     * 100 gives 100. min must not exceed max, or coerceIn throws during construction.
     */
    private val initialValue: Int = (field.text?.trim()?.toIntOrNull() ?: intData("min") ?: 0).coerceIn(min, max)

    private val titleView = TextView(context)
    private val valueView = TextView(context)
    private val minusButton = Button(context)
    private val plusButton = Button(context)

    var value: Int = initialValue
        private set

    init {
        field.view = this
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        titleView.text = field.title
        FontUtils.setFont(titleView, AppFonts.fieldTitleLabelFont())
        titleView.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        addView(titleView)

        minusButton.text = "-"
        minusButton.contentDescription = "Decrease"
        // The clamp happens in setNumber, so a step past a bound lands on the bound; for example,
        // value 8 with step 5 and max 10 goes up to 10, not 13.
        minusButton.setOnClickListener { setNumber(value - step) }
        addView(minusButton)

        FontUtils.setFont(valueView, AppFonts.fieldBodyFont())
        valueView.gravity = Gravity.CENTER
        valueView.minEms = 2
        addView(valueView)

        plusButton.text = "+"
        plusButton.contentDescription = "Increase"
        plusButton.setOnClickListener { setNumber(value + step) }
        addView(plusButton)

        showValue()
    }

    /**
     * A Number is truncated by toInt (2.7 gives 2), and a String is trimmed and parsed. A missing
     * key or any other type gives null, so the caller's default applies.
     */
    private fun intData(key: String): Int? = when (val raw = field.data[key]) {
        is Number -> raw.toInt()
        is String -> raw.trim().toIntOrNull()
        else -> null
    }

    private fun setNumber(number: Int) {
        val newValue = number.coerceIn(min, max)
        // The early return means a tap at a bound, or setting the same number again, rewrites no
        // text and announces nothing.
        if (newValue == value) return
        value = newValue
        field.text = newValue.toString()
        showValue()
        announceForAccessibility(newValue.toString())
    }

    private fun showValue() {
        valueView.text = value.toString()
        // These states depend on isEnabled, which is why setEnabled below calls showValue again.
        minusButton.isEnabled = isEnabled && value > min
        plusButton.isEnabled = isEnabled && value < max
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        showValue()
    }

    override fun getFieldValue(): Any? = value.toString()

    override fun getField(): FormField = field

    override fun refresh() {
        FontUtils.setFont(titleView, AppFonts.fieldTitleLabelFont())
        FontUtils.setFont(valueView, AppFonts.fieldBodyFont())
    }

    /**
     * If the number is already the initial one, nothing happens and the field's text is left as it
     * is; otherwise the text is rewritten and announced like a tap.
     */
    override fun reset() = setNumber(initialValue)

    /**
     * A Number is truncated, and anything else is parsed from its trimmed text; null or
     * unparseable input leaves the value unchanged.
     */
    override fun setFieldValue(value: Any?) {
        val number = when (value) {
            is Number -> value.toInt()
            else -> value?.toString()?.trim()?.toIntOrNull()
        } ?: return
        setNumber(number)
    }

    override fun getBottomMargin() = 0

    companion object {
        const val TYPE = "numberField"

        /**
         * Padding is applied whether or not the view was added; the result of the add is what gets
         * returned.
         */
        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = NumberFieldView(context, field)
            val added = ScreenFieldRenderer.Helper.addToParent(context, root, index, view, field)
            ScreenFieldRenderer.Helper.applyFieldPadding(context, field)
            return added
        }
    }
}
