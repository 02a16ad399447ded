/*
 * Renders a form field as a tappable call-to-action button with an optional left icon, a main
 * icon, a title, a subtitle and a progress spinner. The constructor inflates the layout, and
 * FieldPresentation supplies every text, icon, color and flag. The bind and update helpers push
 * those values into the child views and ConstraintSet. The background is a state drawable that
 * reports state animations back into applyStateColors, so text colors blend with pressed, focused
 * and disabled states. showLoading and hideLoading swap the icon for the spinner and save and
 * restore the enabled flag between them.
 */
package com.gardafen.members.sdk.views

import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.transition.TransitionManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import app.accessibility.LabelButtonAccessibility
import app.attachment.BackgroundHelper
import fieldlayout.BackgroundStyle
import attachment.ColorResolver
import app.attachment.FormFieldView
import app.attachment.StateDrawable.ViewState
import app.attachment.StateListener
import attachment.UiTimer
import attachment.findAncestorById
import app.colors.ColorManager
import app.colors.ColorSet
import app.colors.DefaultColorManager
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FieldLayout
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import fieldlayout.DimensionType
import fieldlayout.LayoutDefaults
import fieldlayout.ScreenFieldRenderer
import fieldlayout.TextAlign
import res.DimenRes as Dimens
import res.DrawableRes as Drawables
import res.IdRes as Ids
import res.LayoutRes as Layouts
import styles.toPalette
import app.theme.ColorName
import units.dpToPx
import units.dpToPxFloat
import util.applyFont
import util.applyLayoutChanges
import util.localized
import util.setFormattedText
import util.toColor
import util.toValidColor
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Represents and handles the Setup/operations for a ActionButton.
 * this class and subclasses implement FormFieldView in order to be used as standalone items
 * to present, display and change the items that belongs to a ActionButton (or CTA).
 */
@SuppressLint("ViewConstructor")
open class CtaFieldView @JvmOverloads constructor(
    context: Context,
    private val tdField: FormField,
    private var compact: Boolean = false,
    colorManager: ColorManager = createColorManager(context, tdField),
) : ConstraintLayout(context), FormFieldView, StateListener {
    /**
     * Holds the UiTimer that bindExtras builds from the presentation's timer values, or null when
     * there are none.
     */
    private var extras: UiTimer? = null

    /**
     * The default [LinearLayout.LayoutParams] for this [CtaFieldView]
     */
    @JvmField
    protected var ctaLayoutParams: LinearLayout.LayoutParams? = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    /**
     * One evaluator is reused for every animation frame of applyStateColors instead of being
     * created per call.
     */
    private val colorEvaluator = ArgbEvaluator()
    /**
     * Captured by showLoading and restored by hideLoading. A second showLoading without a
     * hideLoading in between captures false, so the later hideLoading leaves the button disabled.
     */
    private var wasEnabled = isEnabled

    /**
     * Contain all the logic for displaying the CTA view.
     */
    private val styleResolver = FieldPresentation(context, tdField, colorManager)

    /**
     * A CTA holds no value.
     */
    override fun getFieldValue(): String? = null

    /**
     * A CTA holds no value, so anything passed here is discarded.
     */
    override fun setFieldValue(value: Any) {}

    /** Returns the [ViewGroup] that is used for transition,
     * falling back to the parent of this view*/
    private val sceneRoot by lazy {
        // Resolved lazily on the first beginTransition, once the view is attached. Lazy also
        // caches a null result, and in that case later transitions are skipped.
        findAncestorById(Ids.transition_scene_root)
            ?: parent as? ViewGroup
    }

    /**
     * Shown only when the presentation has an iconResId; setIconLeft then removes the view's left
     * padding so the icon sits at the edge.
     */
    private val leftIcon: ImageView

    val icon: ImageView
    val label: TextView
    private val subLabel: TextView
    private val flow: Flow

    /**
     * A spinner for the [CtaFieldView].
     * Its visible state is handled in the [showLoading] or [hideLoading] methods.
     * @see com.gardafen.members.sdk.views.spinner.ProgressSpinner
     */
    protected val spinner: ProgressSpinner

    /**
     * The same bottom margin applies whatever the field's layout says; applyLayout sets the bottom
     * margin from the field padding alone.
     */
    override fun getBottomMargin(): Int =
        resources.getDimensionPixelSize(Dimens.cta_bottom_margin)

    init {
        // Inflation must come first, because every findViewById below relies on it; each !! throws
        // if the inflated layout lacks that id.
        ViewGroup.inflate(context, Layouts.cta_field_view, this)
        leftIcon = findViewById<ImageView>(Ids.gardafen_id_cta_icon_left)!!
        icon = findViewById<ImageView>(Ids.gardafen_id_cta_icon)!!
        label = findViewById<TextView>(Ids.gardafen_id_cta_label)!!
        subLabel = findViewById<TextView>(Ids.gardafen_id_cta_sub_label)!!
        flow = findViewById<Flow>(Ids.gardafen_id_cta_flow)!!
        spinner = findViewById<ProgressSpinner>(Ids.gardafen_id_cta_spinner)!!
        // Gives the field a back-reference to the view that renders it.
        tdField.view = this
        applyAccessibility()
        // Set padding and clip this view to the padding that is set
        val padding = ceil((2 * ctaInset + spinnerSize + labelSpacing) / 2.0f).roundToInt()
        setPadding(padding, verticalPadding, padding, verticalPadding)
        clipToPadding = false
        styleResolver.iconResId?.let {
            // Must run after setPadding above, because it overwrites only the left padding with 0.
            setIconLeft(it)
        }
        bindIcon()
        bindLabel()
        bindSubLabel()
        // Runs after the icon and labels are bound, since isIconOnly reads their visibility.
        updateFlowConstraints()
        updateSpinner()
        applyLayout()
        // The argument is not used by the override; the drawable is built from bgColor instead.
        setBackgroundColor(styleResolver.backgroundColor)
        setOnClickListener { tdField.clickActionListener?.onClick(tdField) }
        icon.rotation = styleResolver.rotationDegrees
        styleResolver.tintColor?.let { icon.setColorFilter(it) }
        // A View stores a single labelFor id, so each setLabelFor call replaces the last one.
        // After init it points at the icon; after refresh it points at the sub-label.
        setLabelFor(icon.id)
        // Goes through the overridden setEnabled, which reads the child views, so it must come
        // after they are bound.
        isEnabled = !styleResolver.inactive
        styleResolver.elevation?.let { this.elevation = it }
        styleResolver.textAlign?.also {
            setTextAlign(it)
        }
        // Bind extra
        bindExtras()
        ViewCompat.setAccessibilityDelegate(this, LabelButtonAccessibility(this, tdField, label))
    }

    /**
     * Picks button colors in a fixed order. A palette default from ColorManager.ColorDefaults wins
     * first. TEXT then falls back to the field text color, and BACKGROUND to the layout background
     * and then the field color. Any other name defers to DefaultColorManager. When TEXT or
     * BACKGROUND find no valid color, the result is white.
     */
    class CtaColorManager(
        colorSet: ColorSet,
        context: Context
    ) : DefaultColorManager(colorSet, context) {
        override fun colorFor(colorName: ColorName): Int {
            ColorManager.ColorDefaults.resolveColor(context, colorName, palette)?.let { return it }

            when (colorName) {
                ColorName.TEXT -> colorSet.fieldTextColor
                    ?.toValidColor()
                    ?.let { return it }

                ColorName.BACKGROUND -> (colorSet.layoutBackgroundColor?.toValidColor()
                    ?: colorSet.fieldColor?.toValidColor())
                    ?.let { return it }

                else -> return super.colorFor(colorName)
            }

            return Color.WHITE
        }
    }

    /**
     * Title text, font and color all come from the presentation, so refresh can call this again to
     * re-apply the same state.
     */
    private fun bindLabel() {
        label.applyFont(styleResolver.font)
        label.setFormattedText(styleResolver.capitalizedTitle)
        label.setTextColor(styleResolver.textColor)
        setLabelFor(label.id)
    }

    /**
     * Changes the [spinner]'s progress to [progress]
     * @param progress the percentage of progress (eg. 100 is 100% complete)
     */
    fun setProgress(progress: Int) {
        spinner.setProgress(progress)
    }

    /**
     * Updates the spinner color and thickness
     * @see updateSpinnerColor
     */
    private fun updateSpinner() {
        updateSpinnerColor()
        spinner.setThickness(spinnerThickness)
        setLabelFor(spinner.id)
    }

    private fun bindSubLabel() {
        subLabel.setFormattedText(styleResolver.subtitle)
        subLabel.applyFont(styleResolver.secondaryFont)
        subLabel.setTextColor(styleResolver.defaultTextColor)
        setLabelFor(subLabel.id)
    }

    /**
     * Called by the background drawable while it animates between states. amount is the blend
     * fraction passed to ArgbEvaluator. Both labels blend toward the label's target color, each
     * from its own current color. If the label is already at the target, neither label changes,
     * even when the sub-label differs.
     */
    private fun applyStateColors(state: ViewState, amount: Float) {
        val hasPrimaryBackground = styleResolver.background == BackgroundStyle.PRIMARY
        val hasSecondaryBackground = styleResolver.background == BackgroundStyle.SECONDARY
        val beginTextColor = label.currentTextColor
        val beginDetailTextColor = subLabel.currentTextColor
        // The primary and secondary background styles use fixed colors per state. Other styles
        // keep the current color, and any other state goes back to the presentation's text color.
        val endTextColor = when(state) {
            ViewState.FOCUSED -> {
                when {
                    hasPrimaryBackground || hasSecondaryBackground -> -12704129
                    else -> beginTextColor
                }
            }
            ViewState.PRESSED -> {
                when {
                    hasPrimaryBackground -> Color.WHITE
                    hasSecondaryBackground -> -12704129
                    else -> beginTextColor
                }
            }
            ViewState.DISABLED -> {
                when {
                    hasPrimaryBackground -> -9868437
                    hasSecondaryBackground -> -5131341
                    else -> beginTextColor
                }
            }
            else -> styleResolver.textColor
        }
        if (beginTextColor != endTextColor) {
            val evaluatedTextColor = colorEvaluator.evaluate(amount, beginTextColor, endTextColor) as Int
            val evaluatedDetailTextColor =
                colorEvaluator.evaluate(amount, beginDetailTextColor, endTextColor) as Int
            label.setTextColor(evaluatedTextColor)
            subLabel.setTextColor(evaluatedDetailTextColor)
        }
    }

    /**
     * Builds the outer margins from the side margin plus the field's dp padding converted to
     * pixels. With a side margin M and a left padding of 4 dp, the left margin is M plus 4 dp in
     * pixels. The bottom margin comes from the field padding alone. Nothing happens when
     * ctaLayoutParams is null.
     */
    private fun applyLayout() {
        val params = ctaLayoutParams ?: return
        val res = resources
        var margin = res.getDimensionPixelSize(Dimens.cta_side_margin)
        // If this is a footer button, or compact,
        // Make sure that our left and right margins are 0
        if (tdField.isFooter() || compact
            || tdField.params?.contains("TDFieldOptionZeroPadding") == true) margin = 0
        // Add the padding values of the field to the button margins
        var topMargin : Int
        // Compact buttons use a fixed 15 dp top margin in place of the field's own top margin.
        if(compact){
            topMargin = 15.dpToPx()
        }
        else{
            topMargin = this.tdField.topMargin
        }
        params.setMargins(
            margin + this.tdField.padding.left.dpToPxFloat().roundToInt(),
            topMargin + this.tdField.padding.top.dpToPxFloat().roundToInt(),
            margin + this.tdField.padding.right.dpToPxFloat().roundToInt(),
            this.tdField.padding.bottom.dpToPxFloat().roundToInt()
        )

        val isChatStyle = this.tdField.params?.contains("TDFieldOptionStyleChat")
        if (isChatStyle == true) {
            // Chat style replaces both side margins outright, dropping the side margin and padding
            // computed above, so the button lines up with chat bubble geometry.
            params.leftMargin = ChatBubbleView.getIconSize() + ChatBubbleView.getIconMargin() * 2
            params.rightMargin = ChatBubbleView.getMarginLabel() * 2
        }
        //set layout minimum height from field layout if the layout height dimension type is DP
        //otherwise set it to default "minimum size"
        val layout = this.tdField.layout
        // Only a DP-typed layout height becomes the minimum height; any other dimension type uses
        // the default minimum.
        minHeight = if (layout?.height?.type == DimensionType.DP) {
            layout.height.value.dpToPxFloat().roundToInt()
        } else {
            res.getDimensionPixelSize(Dimens.cta_min_height)
        }

        layoutParams = params
    }

    private fun setIconLeft(iconResId: Int) {
        // Override padding to allow for icon in the leftmost region
        setPadding(0, paddingTop, paddingRight, paddingBottom)
        val iconView = leftIcon
        iconView.visibility = View.VISIBLE
        iconView.setImageResource(iconResId)

        // Tint the drawable if the field has a color set
        var actualColor: String? = this.tdField.color
        // A blank color string is treated like no color, so the icon keeps its own colors.
        if (actualColor != null && actualColor.isBlank()) {
            actualColor = null
        }
        if (actualColor != null) {
            iconView.setColorFilter(ColorResolver.resolve(iconView.context, actualColor))
        }
    }

    private fun applyAccessibility() {
        // The content description is only set while the SDK reports being in the foreground;
        // otherwise it is left untouched.
        if (GardafenSdk.isInForeground) {
            val identifier = styleResolver.buildIdentifier()
            identifier?.let {
                contentDescription = it
            }
        }
    }

    private fun isIconOnly(): Boolean {
        return icon.visibility == View.VISIBLE && label.visibility == View.GONE && subLabel.visibility == View.GONE
    }

    /**
     * The flow's default width is 1 (MATCH_CONSTRAINT_WRAP) for an icon-only button and 0
     * (MATCH_CONSTRAINT_SPREAD) otherwise, so a lone icon is not stretched.
     */
    private fun updateFlowConstraints() {
        ConstraintSet().apply {
            clone(this@CtaFieldView)
            constrainDefaultWidth(
                Ids.gardafen_id_cta_flow,
                if (isIconOnly()) 1 else 0
            )
            applyTo(this@CtaFieldView)
            applyLayoutChanges(this@CtaFieldView)
        }

    }

    private fun bindIcon() {
        styleResolver.imageResId?.let {
            icon.setImageResource(it)
            icon.visibility = View.VISIBLE
        } ?: run {
            icon.visibility = View.GONE
        }
    }

    override fun showLoading() {
        // Transition changes to spinner
        beginTransition()
        // An icon-only button keeps its icon visible next to the spinner; any other button hides
        // the icon while loading.
        if (!isIconOnly()) {
            icon.visibility = View.GONE
        }
        spinner.visibility = View.VISIBLE
        wasEnabled = isEnabled
        isEnabled = false
        announceForAccessibility("Loading.".localized())
    }

    override fun hideLoading() {
        // Transition changes to spinner
        beginTransition()
        // The icon is restored only when it holds a drawable, so a button bound without an image
        // keeps it hidden.
        icon.drawable?.let {
            icon.visibility = View.VISIBLE
        }
        spinner.visibility = View.GONE
        isEnabled = wasEnabled
    }

    /**
     * Re-applies layout, images, texts and flow constraints. It does not touch the spinner, the
     * background or the enabled state.
     */
    override fun refresh() {
        applyLayout()
        styleResolver.imageResId?.let { icon.setImageResource(it) }
        styleResolver.iconResId?.let { leftIcon.setImageResource(it) }
        bindLabel()
        bindSubLabel()
        updateFlowConstraints()
    }

    override fun setBackgroundColor(color: Int) {
        // With a left icon the button uses a fixed drawable and returns early, so it gets no state
        // color animation.
        if (styleResolver.iconResId != null) {
            setBackgroundResource(Drawables.cta_icon_left_background)
            return
        }
        // Sets background with specific states
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Turns off the platform focus highlight so the focused look comes only from the state
            // drawable.
            defaultFocusHighlightEnabled = false
        }
        val applyCorner: Boolean
        // A CallToActionButton gets rounded corners only when both the corner radius and the
        // border thickness are positive; every other CTA always does.
        if (this is CallToActionButton) {
            val layout = tdField.layout
            val cornerRadius = layout?.cornerRadius
            applyCorner = cornerRadius != null &&
                    cornerRadius.toFloat() > 0 &&
                    layout.borderThickness != null &&
                    layout.borderThickness.toFloat() > 0
        } else {
            applyCorner = true
        }
        val layout: FieldLayout? = tdField.layout
        // Default to default cornerRadius
        var cornerRadius: Float = layout?.cornerRadius.let { radius ->
            if (layout == null || radius == null) 0F else radius.dpToPxFloat()
        }

        // A radius of 0 falls back to LayoutDefaults.cornerRadius. For example, a layout radius of
        // 8 becomes 8 dp in pixels, while a missing or zero radius uses the default. Chat style
        // uses ChatBubbleView's radius instead.
        cornerRadius = if (!applyCorner) 0f
                       else if(tdField.params?.contains("TDFieldOptionStyleChat") == true) ChatBubbleView.getCornerRadius().toFloat()
                       else cornerRadius.takeIf { it > 0F } ?: LayoutDefaults.cornerRadius

        // Uses bgColor, the stored presentation color, which is why setBackgroundColorValue saves
        // the new value before calling this.
        val stateBackground = BackgroundHelper.createBackground(bgColor,
            cornerRadius,tdField.layout)
        stateBackground.setOnStateAnimateListener { state, amount -> applyStateColors(state, amount) }
        setBackground(stateBackground)

    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        label.isEnabled = enabled
        // Only set the alpha on the icon if no label at all is present
        if (icon.visibility == View.VISIBLE && label.visibility == View.GONE && subLabel.visibility == View.GONE){
            icon.alpha = if (enabled) 1.0f else 0.5f
        }
    }

    fun getSpinnerCenterLocation(): FloatArray {
        val radiusF        = spinnerSize / 2f
        val spinnerCenterLocationArray = intArrayOf(0, 0)
        spinner.getLocationOnScreen(spinnerCenterLocationArray)
        // The x coordinate is shifted right by the radius and the y coordinate down by the radius
        // from the spinner's top-left corner on screen. For a 16dp spinner, that moves x by +8dp
        // and y by +8dp.
        return floatArrayOf(radiusF + spinnerCenterLocationArray[0], radiusF + spinnerCenterLocationArray[1])
    }


    fun setText(title: String) {

        // The presentation splits the full text; a null title or subtitle leaves that label's
        // previous text in place.
        styleResolver.setFullText(title)

        styleResolver.capitalizedTitle?.let {
            label.setFormattedText(it)
        }
        styleResolver.subtitle?.let {
            subLabel.setFormattedText(it)
        }
        updateFlowConstraints()
    }

    override fun getField() = tdField

    protected fun setTextAlign(textAlign: TextAlign) {
        val cs = ConstraintSet()
        cs.clone(this)
        // This local shadows the flow field and holds a ConstraintSet chain style: 1 is
        // CHAIN_SPREAD_INSIDE for left and right, 2 is CHAIN_PACKED for center. Left versus right
        // is decided only by the label bias of 0 or 1.
        val flow: Int
        val bias: Float
        when (textAlign) {
            TextAlign.LEFT -> {
                flow = 1
                bias = 0f
            }
            TextAlign.CENTER -> {
                flow = 2
                bias = .5f
            }
            TextAlign.RIGHT -> {
                flow = 1
                bias = 1f
            }
        }
        cs.setHorizontalChainStyle(Ids.gardafen_id_cta_icon_left, flow)
        cs.setHorizontalBias(Ids.gardafen_id_cta_label, bias)
        cs.setHorizontalBias(Ids.gardafen_id_cta_sub_label, bias)
        cs.applyTo(this)
        cs.applyLayoutChanges(this)
    }

    /**
     * Stores the color before applying it, since setBackgroundColor reads the stored value rather
     * than its argument.
     */
    fun setBackgroundColorValue(bgColor: Int) {
        styleResolver.backgroundColor = bgColor
        setBackgroundColor(bgColor)
    }

    private fun bindExtras() {
        extras = styleResolver.getUiTimerValues()?.let { UiTimer(this, it) }
    }

    private fun updateSpinnerColor() {
        // Chooses between two fixed spinner colors depending on whether the background color is
        // exactly -1.
        val isPrimary = styleResolver.backgroundColor == -1
        spinner.setColor(if (isPrimary) -5131341 else -9868437)
    }

    private fun beginTransition() {
        sceneRoot?.let {
            TransitionManager.beginDelayedTransition(it)
        }
    }

    override fun reset() {}

    val bgColor: Int get() = styleResolver.backgroundColor

    override fun getBaseline(): Int {
        return (this.measuredHeight / 2.0f).roundToInt()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent) = if (isEnabled) {
        super.onTouchEvent(event)
    } else {
        false
    }

    companion object Factory {
        /**
         * The spinner and padding sizes are converted to pixels once, when the companion is
         * initialized.
         */
        private val spinnerSize = 16.dpToPx()

        private val spinnerThickness = 2f.dpToPxFloat()

        private val labelSpacing = 8.dpToPx()

        private val ctaInset = 24.dpToPx()
        private val verticalPadding = 8.dpToPx()

        /**
         * Converts the field and layout color strings into a ColorSet, with the palette from the
         * field, for CtaColorManager.
         */
        private fun createColorManager(context: Context, tdField: FormField): ColorManager {
            val layout: FieldLayout? = tdField.layout

            val backgroundColor = tdField.color.toColor(context)
            val textColor = tdField.textColor.toColor(context)
            val layoutBackgroundColor = layout?.backgroundColor?.let { it.toColor(context) }
            val borderColor = layout?.borderColor?.let { it.toColor(context) }
            val colorSet = ColorSet(
                backgroundColor,
                textColor,
                layoutBackgroundColor,
                borderColor,
                tdField.toPalette()
            )
            return CtaColorManager(colorSet, context)
        }

        /**
         * Builds a CTA with the default settings and adds it at index. Field padding is applied
         * only when the root is a ConstraintLayout. The result is whatever addToParent reported.
         */
        fun tryBind(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val actionButton = CtaFieldView(context, field)
            val didBind = ScreenFieldRenderer.addToParent(context, root, index, actionButton, field)

            if (root is ConstraintLayout) {
                ScreenFieldRenderer.applyFieldPadding(context, field)
            }

            return didBind
        }

    }
}
