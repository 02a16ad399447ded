/*
 * Shows a form field's options as a horizontally scrolling row of tappable text segments and
 * tracks which one is selected. The init block builds one TextView per entry of formField.options,
 * records the option flagged as selected, sets the row's margins from the field's padding and
 * registers the view as formField.view. Tapping a segment runs selectIndex, which restyles every
 * segment, stores the option and index, then notifies the listener. getFieldValue reports the
 * stored option's value. createAndAttach builds the view and hands it to ScreenFieldRenderer, and
 * each segment gets an accessibility delegate that describes it as a button while clickable.
 */
package com.gardafen.members.sdk.views

import app.accessibility.AccessibilityHelper
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.children
import com.gardafen.members.sdk.GardafenSdk as MembersSdk
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import display.DensityUtils
import fieldlayout.DefaultTypographyStyle
import fieldlayout.ScreenFieldRenderer
import numbers.DimensionConverter
import res.DimenRes
import util.applyFont as applyTextStyle
import app.attachment.AccessibilityConfig
import app.attachment.ColorUtils
import app.attachment.DimensionUtils
import app.attachment.FormFieldView
import app.attachment.createColorStateList
import app.attachment.createSelectorDrawable

class SegmentedFieldView(
    context: Context,
    private val formField: FormField
) : HorizontalScrollView(context), FormFieldView {

    private val optionsContainer = LinearLayout(context)

    private val bottomMarginPx = DimensionUtils.pixelSize(context, DimenRes.fieldBottomMargin)

    private val options = formField.options

    /**
     * Stays null until an option arrives flagged as selected or a segment is tapped, and
     * getFieldValue then returns an empty string.
     */
    private var selectedOption: FieldOption? = null

    /**
     * Defaults to 0 even when no option is selected, so a refresh in that state gives the first
     * segment the selected typography.
     */
    private var selectedIndex = 0

    private var selectionListener: SelectionListener? = null

    override fun getField(): FormField = formField

    override fun getFieldValue(): String = selectedOption?.value ?: ""

    override fun setFieldValue(value: Any) {
        // Intentionally left empty
    }

    override fun getBottomMargin(): Int {
        return bottomMarginPx
    }

    override fun reset() {
        // Intentionally left empty
    }

    override fun refresh() {
        // Passing false reapplies only the typography. Each segment's isSelected flag keeps
        // whatever the last click or the initial build set.
        updateOptionStates(selectedIndex, false)
    }

    fun setOnSelectionChangeListener(listener: SelectionListener) {
        this.selectionListener = listener
    }

    fun selectByValue(segmentValue: String) {
        // Only the first option with a matching value is used. An unknown value leaves the
        // selection unchanged and the listener is not called.
        val index = options.indexOfFirst { it.value == segmentValue }
        if (index != -1) {
            selectIndex(index)
        }
    }

    /**
     * The index must be within options. State is stored before the listener runs, so a listener
     * that calls getFieldValue sees the new value.
     */
    private fun selectIndex(index: Int) {
        updateOptionStates(index, true)
        selectedOption = options[index]
        selectedIndex = index
        selectionListener?.onSelectionChanged()
    }

    private fun applyOptionStyle(
        textView: TextView,
        isSelected: Boolean,
        syncSelectedState: Boolean
    ) {
        val style = if (isSelected) DefaultTypographyStyle.SELECTED else DefaultTypographyStyle.REGULAR

        textView.applyTextStyle(style)

        // When this is false, only the text style changes and the view's selected flag is left
        // unchanged.
        if (syncSelectedState) {
            textView.isSelected = isSelected
        }
    }

    private fun updateOptionStates(
        selectedIndex: Int,
        syncSelectedState: Boolean
    ) {
        // Segments are added in option order, so a segment's position among the TextView children
        // matches its option index.
        val optionViews = optionsContainer.children.filterIsInstance<TextView>()

        for ((index, optionView) in optionViews.withIndex()) {
            applyOptionStyle(optionView, index == selectedIndex, syncSelectedState)
        }
    }

    init {
        val optionHeight = DimensionUtils.pixelSize(context, DimenRes.segmentHeight)
        val optionPadding = DimensionUtils.pixelSize(context, DimenRes.segmentSpacing)

        // Unless the params contain that flag, the segment spacing becomes the field's top margin,
        // and the margins below add it to the top.
        if (formField.params == null || formField.params.contains("TDFieldOptionSkipVerticalPadding") != true) {
            formField.topMargin = optionPadding
        }

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // Footer fields span the full width with no side margins.
        val horizontalMargin = if (formField.isFooter) 0 else {
            DimensionUtils.pixelSize(context, DimenRes.fieldHorizontalMargin)
        }

        // The top margin is the rounded pixel value of padding.top plus formField.topMargin. For
        // example, 16 px of padding and a top margin of 12 give a margin of 28.
        params.setMargins(
            horizontalMargin,
            DimensionConverter.roundToInt(DensityUtils.toPixels(formField.padding.top)) + formField.topMargin,
            horizontalMargin,
            DimensionConverter.roundToInt(DensityUtils.toPixels(formField.padding.bottom))
        )

        layoutParams = params
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER

        // If several options are flagged as selected, each one gets the selected style, but the
        // last one is kept as selectedIndex and selectedOption.
        options.forEachIndexed { index: Int, fieldOption: FieldOption ->
            val isSelected = fieldOption.selected
            val optionText = fieldOption.text
            val optionView = createOptionView(
                optionHeight,
                optionPadding,
                optionText,
                isSelected,
                index
            )

            optionsContainer.addView(optionView)

            if (isSelected) {
                selectedIndex = index
                selectedOption = fieldOption
            }
        }

        addView(optionsContainer)
        // Links the field back to this view so that other code holding the FormField can reach it.
        formField.view = this
    }

    fun interface SelectionListener {
        fun onSelectionChanged()
    }

    private fun createOptionView(
        optionHeight: Int,
        optionPadding: Int,
        optionText: String,
        isSelected: Boolean,
        index: Int
    ): TextView {
        val optionView = TextView(context)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            optionHeight
        )

        // Margins and padding both use optionPadding on each side, so the text of two neighbouring
        // segments is four optionPadding apart.
        params.setMargins(optionPadding, 0, optionPadding, 0)
        optionView.layoutParams = params
        optionView.setPadding(optionPadding, 0, optionPadding, 0)
        optionView.gravity = Gravity.CENTER
        optionView.text = optionText
        optionView.setTextColor(createColorStateList())

        val selectedColor = ColorUtils.resolveColor(context, formField.color)
        optionView.background =
            createSelectorDrawable(selectedColor, -1903617)

        // Sets the initial typography and selected flag before the segment is shown.
        applyOptionStyle(optionView, isSelected, true)

        // Each listener captures its own index. Setting a click listener also makes the view
        // clickable, which the accessibility helper checks.
        optionView.setOnClickListener { selectIndex(index) }
        installAccessibilityDelegate(optionView)

        return optionView
    }

    private fun installAccessibilityDelegate(view: TextView) {
        ViewCompat.setAccessibilityDelegate(view, OptionAccessibilityHelper(view))
    }

    private class OptionAccessibilityHelper(
        optionView: TextView
    ) : AccessibilityHelper<TextView>(
        optionView,
        AccessibilityConfig.defaultConfig(),
        { MembersSdk.isVoiceAssistantEnabled() && !MembersSdk.isInForeground }
    ) {

        override fun getAccessibleText(): String? = host.text?.toString()

        override fun getActionHint(): String? {
            // The hint is offered only while the segment accepts taps.
            return if (host.isClickable) localized("Double tap to select.") else null
        }

        override fun onInitializeAccessibilityNodeInfo(
            hostView: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(hostView, info)
            // Reporting Button as the class name lets screen readers announce a clickable segment
            // as a button rather than plain text.
            val roleName = if (host.isClickable) {
                Button::class.qualifiedName
            } else {
                TextView::class.qualifiedName
            }

            info.setClassName(roleName)
        }
    }

    companion object {

        /**
         * Always returns true. The field padding is applied only when the container is a
         * ConstraintLayout, and only after the view has been added.
         */
        fun createAndAttach(
            context: Context,
            container: ViewGroup,
            formField: FormField,
            index: Int
        ): Boolean {

            val fieldView = SegmentedFieldView(context, formField)
            ScreenFieldRenderer.addFieldView(fieldView, container, index)
            if (container is ConstraintLayout) {
                ScreenFieldRenderer.applyFieldPadding(context, formField)
            }
            return true
        }
    }
}
