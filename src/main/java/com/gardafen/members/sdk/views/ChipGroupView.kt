/*
 * Shows a field's options as selectable chips, which a ConstraintLayout Flow helper wraps into
 * rows with a fixed gap. Each Chip is added both as a child of this layout and as a reference of
 * the flow, and all chips fade in together after construction. A tap or selectChip sends the
 * chip's action to the ScreenActions controller. The action's preNavigation flags decide whether
 * the chip is highlighted or toggled and whether actionInProgress stays set, which blocks further
 * taps until a CLEAR_INPUT property arrives. The field value is the selected chip's option value.
 */
package com.gardafen.members.sdk.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import app.attachment.FormFieldView
import app.attachment.createColorResolver
import app.attachment.createColorStateList
import app.attachment.createSelectorDrawable
import app.attachment.getDimensionPixelSize
import app.attachment.parseOptions
import app.screens.ScreenActions
import app.screens.TtsChatScreen
import app.util.LayoutApplier
import app.util.ViewStyler
import com.gardafen.members.sdk.data.ChipData
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import fieldlayout.DefaultTypographyStyle
import fieldlayout.ScreenFieldRenderer
import fieldlayout.TypographyStyle
import holder.FieldHolder
import java.util.ArrayList
import chat.ChatProperty
import res.R
import app.theme.ColorName
import units.dpToPx
import units.toPixels

@SuppressLint("ViewConstructor")
class ChipGroupView(
  context: Context,
  private val field: FormField,
  private val controller: ScreenActions
): ConstraintLayout(context), FormFieldView, FieldHolder {
    /**
     * Built during property initialization, before init adds it to this layout.
     */
    private val flow = createFlow()
    private val bottomMargin = context.getDimensionPixelSize(R.dimen.text_field_spacing)
    override fun getField(): FormField = field
    override fun getBottomMargin(): Int = bottomMargin
    /**
     * May be null, in which case chips use the companion defaults and DefaultTypographyStyle.
     */
    private val layoutStyle = field.layout
    private val colorManager = createColorResolver(context, field)

    /**
     * Parsed once, so the chip set is fixed for this view's lifetime; refresh only restyles the
     * existing chips.
     */
    private val chipData = parseOptions(field)

    // While set, chip clicks and selectChip are ignored.
    private var actionInProgress: Boolean = false

    init {
        // Chips must exist before animateChipsIn runs, because its listener walks the current
        // children.
        applyMargins()
        addView(flow)
        addChips()
        animateChipsIn()

        field.view = this
    }

    private fun applyMargins() {
        // Edge-to-edge drops only the side margin, not the field padding; with a left padding of
        // 8, the left margin is 8.dpToPx() plus 0 instead of plus form_side_margin.
        val horizontalMargin =
            if (field.params?.contains(FIELD_OPTION_EDGE_TO_EDGE) == true) 0
            else resources.getDimensionPixelSize(R.dimen.form_side_margin)

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(
                field.padding.left.dpToPx() + horizontalMargin,
                field.padding.top.dpToPx(),
                field.padding.right.dpToPx() + horizontalMargin,
                field.padding.bottom.dpToPx()
            )
        }
    }

    /**
     * Packed chains that wrap, with bias 0, fill each row from the start edge and move chips that
     * do not fit to the next row.
     */
    private fun createFlow(): Flow = Flow(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        setOrientation(Flow.HORIZONTAL)
        setWrapMode(Flow.WRAP_CHAIN)
        setHorizontalStyle(Flow.CHAIN_PACKED)
        setHorizontalAlign(0)
        setHorizontalBias(0.0f)
        setFlowGaps(this)
    }

    private fun addChips() = chipData.forEach(::addChip)

    private fun addChip(chipData: ChipData) {
        val chip = Chip(chipData)
        addView(chip)
        // Flow refers to views by id; each Chip gives itself a generated id in its init.
        flow.addView(chip)
    }

    private fun setFlowGaps(flow: Flow) {
        flow.setHorizontalGap(chipGap)
        flow.setVerticalGap(chipGap)
    }

    /**
     * Filters to Chip instances, which leaves out the Flow helper; each read yields a fresh lazy
     * sequence over the current children.
     */
    private val chips: Sequence<Chip>
        get() = children.filterIsInstance<Chip>()

    private fun animateChipsIn() {
        // Animates 0 to 255 over 750 ms after a 60 ms delay; each frame sets the background alpha
        // to the value and the view alpha to the fraction, so at a fraction of 0.5 they become 127
        // and 0.5.
        ValueAnimator.ofInt(0, 255).apply {
            duration = 750
            startDelay = 60

            chips.run {
                addUpdateListener { valueAnimator ->
                    forEach {
                        it.background.alpha = valueAnimator.animatedValue as Int
                        it.alpha = valueAnimator.animatedFraction
                    }
                }
            }
        }.start()
    }

    private val selectedChip: Chip?
        get() = chips.find { it.isSelected }

    /**
     * Returns false when a chip action is still in progress or no chip's label matches. The lock
     * is set before the search and released again when no chip's label matches.
     */
    fun selectChip(text: String): Boolean {
        if (actionInProgress) return false
        // The lock is taken before the search, so a second call during the action returns false.
        actionInProgress = true

        // Case-insensitive match on the label's current text; the first matching chip in child
        // order wins, and performAction then sets the lock from its action's flags.
        chips.find { it.getText().equals(text, ignoreCase = true) }?.let {
            it.performAction()
            return true
        }
        actionInProgress = false
        return false
    }

    override fun setFieldValue(value: Any?) {
        // not supported
    }

    override fun getFieldValue(): String {
        // Returns an empty string when no chip is selected or the selected chip has no option
        // value.
        return selectedChip?.optionValue ?: ""
    }

    override fun reset() {
        // not supported
    }

    override fun refresh() {
        // Restyles each chip's padding, layout params and typography and reapplies the gaps;
        // selection and text are left unchanged.
        chips.forEach { it.refreshLabel() }
        setFlowGaps(flow)
    }

    /**
     * Relies on layoutParams being a MarginLayoutParams, as applyMargins sets it.
     */
    fun updateMargins(left: Int, top: Int, right: Int, bottom: Int) {
        (layoutParams as MarginLayoutParams).setMargins(left, top, right, bottom)
    }

    override fun handleProperty(property: ChatProperty): Boolean {
        return when (property.type) {
            // Clears every selection and releases the lock so chips respond again; other property
            // types return false.
            ChatProperty.PropertyType.CLEAR_INPUT -> {
                chips.forEach { it.isSelected = false }
                actionInProgress = false
                true
            }

            else -> false
        }
    }

    @SuppressLint("ViewConstructor")
    inner class Chip(
        private val data: ChipData
    ) : LinearLayout(context) {
        /**
         * Assigned in init before applyLabelPadding reads it.
         */
        private lateinit var label: TextView
        /**
         * Exists only when the chip has a dismiss action; it also zeroes the label's default right
         * padding.
         */
        private var dismissIcon: ImageView? = null

        init {
            id = generateViewId()
            orientation = HORIZONTAL
            gravity = Gravity.CENTER

            minimumHeight = chipMinHeight
            // Each value falls back to a companion default when the layout or the value itself is
            // null.
            val cornerRadius = layoutStyle?.cornerRadius?.toPixels()
                ?: defaultCornerRadius
            val borderWidth = layoutStyle?.borderThickness?.dpToPx() ?: defaultBorderWidth

            val colorResolver = colorManager
            // The selector swaps border and background by selected state, so isSelected drives the
            // chip's look.
            background = createSelectorDrawable(
                cornerRadius = cornerRadius,
                borderSize = borderWidth,
                borderColorSelected = colorResolver.colorFor(ColorName.SELECTED_BORDER),
                backgroundColorSelected = colorResolver.colorFor(ColorName.SELECTED_BACKGROUND),
                borderColor = colorResolver.colorFor(ColorName.BORDER),
                backgroundColor = colorResolver.colorFor(ColorName.BACKGROUND)
            )

            alpha = 0f

            setOnClickListener { onChipClick(this) }

            val textColors = createColorStateList(
                colorResolver.colorFor(ColorName.ACTIVE),
                colorResolver.colorFor(ColorName.DEFAULT)
            )

            label = TextView(context).apply {
                setLabelTypography(this)
                setLabelLayoutParams(this)
                setTextColor(textColors)
                // Lets the label's color state list follow the chip's selected state.
                isDuplicateParentStateEnabled = true
                data.title?.let { text = it }
            }.also { addView(it) }

            data.dismissAction?.let { dismissAction ->
                dismissIcon = ImageView(context).apply {
                    layoutParams = LayoutParams(chipMinHeight, chipMinHeight)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    imageTintList = textColors
                    setImageResource(R.drawable.ic_cancel_white)
                    setPadding(chipPadding, chipPadding, chipPadding, chipPadding)
                    // Dismiss taps bypass the actionInProgress lock and do not change selection.
                    setOnClickListener { onDismissClick(dismissAction) }
                }
                addView(dismissIcon)
            }

            applyLabelPadding()
            isSelected = data.isSelected
        }

        private fun onChipClick(chip: Chip) {
            // Taps are ignored while an earlier action holds the lock.
            if (actionInProgress) return

            chip.performAction()
        }

        private fun onDismissClick(dismissAction: FieldAction) {
            controller.onFieldAction(dismissAction, null)
        }

        fun performAction() {
            data.action?.let { action ->
                actionInProgress = action.preNavigation.isActivateAction

                val controller = controller
                // The placeholder bubble is added and scrolled into view before the action is
                // dispatched, and only on a TtsChatScreen.
                if (controller is TtsChatScreen && action.preNavigation.contains(ACTION_NAV_SHOW_PLACEHOLDER_BUBBLE)) {
                    controller.addResponseBubble()
                    controller.scrollToEnd()
                }

                controller.onFieldAction(action, null)

                if (action.preNavigation.isHighlightAction) {
                    // With the toggle option a second tap deselects; without it the chip stays
                    // selected.
                    if (field.params?.contains(FIELD_OPTION_TOGGLE_SUGGESTION_CHIP) == true) toggleSelected()
                    else select()
                }

                // Runs whether or not the chip was highlighted, so with the single-selection
                // option every other chip is cleared.
                syncSingleSelection()
                // Inside run, data is the selected chip's data, so states come from the first
                // selected chip in child order, which may be a different chip.
                selectedChip?.run {
                    data.actionEventStates?.forEach {
                        controller.updateStates(it.states)
                    }
                }
            }
        }

        private val ArrayList<String>.isActivateAction
                get() = contains(ACTION_NAV_ACTIVATE_SUGGESTION_CHIP)

        private val ArrayList<String>.isHighlightAction
                get() = contains(ACTION_NAV_HIGHLIGHT_SUGGESTION_CHIP)

        private fun syncSingleSelection() {
            field.params?.let {
                if (it.contains(FIELD_OPTION_SELECT_SINGLE_SUGGESTION_CHIP)) {
                    chips.forEach { chip ->
                        if (chip != this) chip.isSelected = false
                    }
                }
            }
        }

        fun refreshLabel() {
            applyLabelPadding()
            setLabelLayoutParams(label)
            setLabelTypography(label)
        }

        private fun select() {
            isSelected = true
        }

        private fun toggleSelected() {
            isSelected = !isSelected
        }

        private fun applyLabelPadding() {
            // When a dismiss icon is present it supplies its own padding, so the label's right
            // padding drops to 0.
            val rightPadding = if (dismissIcon != null) 0f else 16f
            val padding = layoutStyle?.innerPadding
                ?: Padding(top = 8f, left = 16f, right = rightPadding, bottom = 8f)

            LayoutApplier.applyPadding(label, padding)
        }

        private fun setLabelTypography(view: TextView) {
            val typographyStyle = layoutStyle
                ?.run { TypographyStyle.fromLayout(this) }
                ?: DefaultTypographyStyle
            ViewStyler.applyTypography(view, typographyStyle)
        }

        private fun setLabelLayoutParams(view: TextView) = view.run {
            // Zero width with weight 1 makes the label take the space the dismiss icon leaves.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }

        val optionValue: String? get() = data.optionValue

        fun getText(): String {
            return label.text.toString()
        }
    }

    companion object ChipGroupCreator {
        private const val ACTION_NAV_HIGHLIGHT_SUGGESTION_CHIP =
            "TDActionNavHighlightSuggestionChip"
        private const val ACTION_NAV_ACTIVATE_SUGGESTION_CHIP =
            "TDActionNavActivateSuggestionChip"
        private const val ACTION_NAV_SHOW_PLACEHOLDER_BUBBLE =
            "TDActionNavShowPlaceholderBubble"
        private const val FIELD_OPTION_EDGE_TO_EDGE = "TDFieldOptionEdgeToEdge"

        /**
         * These sizes are converted once, when the companion is first used.
         */
        private val chipGap = 10.dpToPx()
        private val defaultCornerRadius = 4f.toPixels()
        private val defaultBorderWidth = 1.dpToPx()
        private val chipMinHeight = 44.dpToPx()
        private val chipPadding = 16.dpToPx()

        private const val FIELD_OPTION_TOGGLE_SUGGESTION_CHIP = "TDFieldOptionToggleSuggestionChip"
        private const val FIELD_OPTION_SELECT_SINGLE_SUGGESTION_CHIP = "TDFieldOptionSelectSingleSuggestionChip"

        /**
         * Always returns true; field padding is applied only when root is a ConstraintLayout.
         */
        fun attachTo(
            context: Context,
            root: ViewGroup,
            field: FormField,
            index: Int,
            controller: ScreenActions
        ): Boolean {
            val chipGroupView = ChipGroupView(context, field, controller)

            ScreenFieldRenderer.addFieldView(chipGroupView, root, index)

            if (root is ConstraintLayout) {
                ScreenFieldRenderer.applyFieldPadding(context, field)
            }
            return true
        }
    }

}
