/*
 * Builds one selectable option row for a form field: a checkbox or round control, a label whose
 * substrings can carry tappable link spans, and an optional description underneath, placed with
 * ConstraintLayout constraints. Factory derives colors from the option's field and hands a
 * ThemedColorProvider to the constructor. The init block then creates and adds the three children,
 * wires clicks and checked changes, and finishes with layoutViews. Checked changes fan out to one
 * settable listener plus a de-duplicated list unless disableCheckedChangeListener is set, which
 * setChecked uses for silent updates. Focus, enabled, checked and error state feed
 * computeLabelColor, which onFocusChanged, setChecked, setEnabled and setErrorStatus re-apply.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.ContextMenu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import app.theme.ColorName
import app.accessibility.CheckableAccessibility
import app.attachment.SpanLinkMovementMethod
import app.colors.ColorManager
import app.colors.ColorSet
import app.colors.DefaultColorManager
import app.screens.ScreenActions
import app.util.Strings
import app.util.ViewStyler
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdk as SdkConfig
import com.gardafen.members.sdk.data.FieldOption
import fieldlayout.DefaultTypographyStyle
import fieldlayout.TypographyStyle
import display.DensityUtils
import res.DimenRes
import res.DrawableRes

class CheckBoxFieldOptionView(
    colorManager: ColorManager,
    private val formCheckboxContainer: FormCheckboxContainerView,
    private val mainActivity: MainActivity,
    private val vc: ScreenActions,
    private val fieldOption: FieldOption,
    private val mode: CheckboxMode,
    i: Int
) : ConstraintLayout(mainActivity) {
    /**
     * Single replaceable listener set through setCheckedChangeListener; it is called before the
     * entries in checkedChangeListeners.
     */
    private var checkedChangeListener: CompoundButton.OnCheckedChangeListener? = null

    private var errorStatus = false
    /**
     * While true, the checkbox listener skips all notification and error clearing; setChecked sets
     * it only around its own update.
     */
    var disableCheckedChangeListener = false
    /**
     * Separate from View's enabled state; it gates the click paths and, once cleared for a
     * read-required agreement, turns check attempts into field actions until setEnabled(true).
     */
    private var enabled = true
    /**
     * Filled through addCheckedChangeListener, which ignores a listener already present.
     */
    private val checkedChangeListeners = ArrayList<CompoundButton.OnCheckedChangeListener>()

    private class ThemedColorProvider(colorSet: ColorSet, context: Context) :
        DefaultColorManager(colorSet, context) {
        // The fixed values for ACTIVE, BORDER and BACKGROUND apply only when resolveColor returns
        // null; other names fall through to the base manager.
        override fun colorFor(colorName: ColorName) =
            ColorManager.ColorDefaults.resolveColor(context, colorName, palette) ?: when (colorName) {
                ColorName.ACTIVE -> 0xFF0060FC.toInt()
                ColorName.BORDER -> 0xFFB1B3B3.toInt()
                ColorName.BACKGROUND -> 0xFFFFFFFF.toInt()
                else -> super.colorFor(colorName)
            }
    }

    enum class CheckboxMode {
        MODE_CHECKBOX,
        MODE_RADIOBUTTON
    }

    companion object Factory {
        /**
         * Derives a ColorSet from the option's field, so the control is drawn with that field's
         * colors, and passes the provider in as colorManager.
         */
        fun create(
            formCheckboxContainer: FormCheckboxContainerView,
            activity: MainActivity,
            controller: ScreenActions,
            fieldOption: FieldOption,
            checkboxMode: CheckboxMode,
            i: Int
        )
                : CheckBoxFieldOptionView {
            val layout = fieldOption.field
            val colors = ColorSet.fromField(activity, layout)
            val colorProvider = ThemedColorProvider(colors, activity)
            return CheckBoxFieldOptionView(
                colorProvider, formCheckboxContainer, activity, controller,
                fieldOption, checkboxMode, i
            )
        }
    }

    /**
     * MODE_CHECKBOX builds a CheckBoxButton and any other mode a CircleCheckBoxView; both are
     * typed as CheckBoxButton, so the rest of the class treats them alike.
     */
    private val checkBox: CheckBoxButton = when (mode) {
        CheckboxMode.MODE_CHECKBOX -> CheckBoxButton(
            mainActivity, colorManager,
            fieldOption.field.layout
        )
        else -> CircleCheckBoxView(
            mainActivity, colorManager,
            fieldOption.field.layout
        )
    }

    private val label: TextView

    /**
     * Recomputed on each read; the label does not follow state by itself, so code that changes
     * focus, checked, enabled or error state sets the label color again.
     */
    private val labelColor get() = computeLabelColor()

    /**
     * Cases are tested in order, so an error wins over focus: an enabled, focused option with
     * errorStatus true makes errored true and takes the first branch. Without the error, the same
     * option takes the focused branch. Any disabled view reaches nuclearOperator's branch.
     */
    private fun computeLabelColor(): Int {
        val normal = isEnabled && !hasFocus() && !isCheckedState() && !errorStatus
        val focused = isEnabled && hasFocus()
        val motherOfPearl = isEnabled && !hasFocus() && isCheckedState() && !errorStatus
        val nuclearOperator = !isEnabled
        val errored = isEnabled && errorStatus

        var color = 0

        when {
            normal || motherOfPearl || errored -> color = 0xFF181919.toInt()
            focused -> color = 0xFF0060FC.toInt()
            nuclearOperator -> color = 0xFF696B6B.toInt()
            else -> color = 0xFF181919.toInt()
        }
        return color
    }

    /**
     * The description is GONE when null or empty, so it takes no space under the label; its color
     * follows the enabled state through the list below.
     */
    private fun createDescriptionView(): TextView {
        val view = TextView(context)
        view.id = generateViewId()
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        params.topMargin = DensityUtils.dpToPx(6)
        view.layoutParams = params
        view.setTextColor(createTextColorStateList())
        view.text = fieldOption.description
        view.visibility =
            if (fieldOption.description != null && fieldOption.description!!.isNotEmpty()) View.VISIBLE else View.GONE
        return view
    }

    private val description: TextView

    private fun createTextColorStateList(): ColorStateList {
        // ColorStateList returns the first matching entry: the negated state_enabled matches
        // disabled views and the empty set matches everything else, so this order matters.
        val states =
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())
        val colors = intArrayOf(
            0xFF696B6B.toInt(),
            0xFF565757.toInt()
        )
        return ColorStateList(states, colors)
    }

    /**
     * Divider spacing takes priority when the field's params contain
     * TDFieldOptionShowDividerBetweenItems. Otherwise, non-blank text gets the item margin and
     * blank text gets 0.
     */
    private fun computeBottomMargin(fieldOption: FieldOption): Int {
        val link = fieldOption.field
        return if (link != null && link.params != null && link.params.contains("TDFieldOptionShowDividerBetweenItems")) {
            resources.getDimensionPixelSize(DimenRes.dividerItemMargin)
        } else {
            if (!fieldOption.text.isNullOrBlank()) {
                resources.getDimensionPixelSize(DimenRes.itemMargin)
            } else {
                0
            }
        }
    }

    /**
     * Needs all three children already added, because their layout params are cast to
     * ConstraintLayout params; 0 is the parent id. The checkbox sits at top start with its bottom
     * tied to the label's. The label fills the space to the end with constrainedWidth and bias 0,
     * so long text wraps left-aligned. The description sits under the label and starts where it
     * does.
     */
    private fun layoutViews() {
        val checkparams = checkBox.layoutParams as LayoutParams
        checkparams.topToTop = 0
        checkparams.startToStart = 0
        checkparams.bottomToBottom = label.id
        checkBox.layoutParams = checkparams

        val labelParams = label.layoutParams as LayoutParams
        labelParams.topToTop = 0
        labelParams.startToEnd = checkBox.id
        labelParams.endToEnd = 0
        labelParams.bottomToBottom = checkBox.id
        labelParams.constrainedWidth = true
        labelParams.horizontalBias = 0.0f
        label.layoutParams = labelParams

        val descParams = description.layoutParams as LayoutParams
        descParams.topToBottom = label.id
        descParams.startToStart = label.id
        descParams.endToEnd = 0
        descParams.constrainedWidth = true
        descParams.horizontalBias = 0.0f
        description.layoutParams = descParams
    }

    /**
     * Falls back to DefaultTypographyStyle.fallback when the field or its layout is null; label
     * and description get the same style.
     */
    private fun applyTextStyle() {
        val layout = fieldOption.field?.layout
        val style = layout?.let { TypographyStyle.fromLayout(it) } ?: DefaultTypographyStyle.fallback
        ViewStyler.applyTypography(label, style)
        ViewStyler.applyTypography(description, style)
    }

    /**
     * Initializers and init blocks run in declaration order, so checkBox, the flags and the
     * listener list exist before this block uses them. label and description are assigned only
     * here.
     */
    init {
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        params.bottomMargin = computeBottomMargin(fieldOption)
        layoutParams = params

        // Only options with non-blank text can take focus.
        isFocusable = !(
                fieldOption.text == null || fieldOption.text.isBlank())

        // Set up focus highlight based on API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            defaultFocusHighlightEnabled = true
        } else {
            // Fallback for older versions
            setBackgroundResource(DrawableRes.focusHighlightBackground)
        }

        checkBox.id = generateViewId()
        checkBox.isChecked = fieldOption.selected
        // This is written only while SdkConfig.isInForeground is true;
        // updateAccessibilityDescription writes the checkbox description only when that flag is
        // false.
        if (SdkConfig.isInForeground) {
            checkBox.contentDescription = "_CheckBoxFieldButton_FieldOption|${fieldOption.text}"
        }

        // setLabelFor keeps one id, and each call replaces the last: the links branch ends
        // labelling the checkbox, the plain branch the label.
        setLabelFor(checkBox.id)
        addView(checkBox)

        label = TextView(mainActivity)
        label.id = generateViewId()
        label.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // First color; checkBox already holds fieldOption.selected, so the checked case is
        // covered.
        label.setTextColor(labelColor)

        addView(label)
        setLabelFor(label.id)

        description = createDescriptionView()

        addView(description)

        applyTextStyle()

        val links = fieldOption.links
        if (links.isNotEmpty()) {
            val spannable = SpannableStringBuilder(fieldOption.text)

            links.forEach { l ->
                if (l.string.isNotEmpty() &&
                    fieldOption.text.contains(l.string)) {
                    val pos = fieldOption.text.indexOf(l.string)
                    // Receives the label color computed at this moment.
                    val span = object : TextLinkSpan(labelColor) {
                        override fun onClick(textView: View) {
                            // Ignores taps while linksMenuShown is set by onCreateContextMenu, or
                            // when a voice assistant is on and there are several links. Agreement
                            // fields with an action run vc.onFieldAction; other links pass their
                            // url to vc.setTitle.
                            if (!mainActivity.linksMenuShown && (!SdkConfig.isVoiceAssistantEnabled() || fieldOption.links.size <= 1)) {
                                if (fieldOption.field != null && fieldOption.field!!.action != null && fieldOption.field!!.params.contains(
                                        "TDFieldOptionIsAgreement"
                                    )
                                ) {
                                    vc.onFieldAction(
                                        fieldOption.field!!.action!!,
                                        fieldOption.field!!
                                    )
                                } else {
                                    vc.setTitle(l.url)
                                }
                            }
                        }
                    }

                    // Runs at most once per view, because it clears the enabled flag it also
                    // tests. From then on a check is reverted and, if the action has a type,
                    // vc.onFieldAction runs. After setEnabled(true), checks stand.
                    if (enabled && fieldOption.field != null && fieldOption.field!!.params.contains("TDFieldOptionIsAgreement") && fieldOption.field!!.params.contains(
                            "TDFieldOptionReadRequired"
                        ) && fieldOption.field!!.action != null
                    ) {
                        enabled = false
                        addCheckedChangeListener { buttonView, isChecked ->
                            if (enabled && isChecked) {
                                buttonView.isChecked = true
                            } else {
                                buttonView.isChecked = false
                                if (!enabled && isChecked) {
                                    fieldOption.field?.let {
                                        if (it.action != null && it.action!!.type != null) {
                                            vc.onFieldAction(it.action!!, it)
                                        }
                                    }
                                }
                            }

                        }
                    }

                    spannable.setSpan(span, pos, pos + l.string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            label.text = spannable

            label.movementMethod = SpanLinkMovementMethod()

            setLabelFor(label.id)
            setLabelFor(checkBox.id)


            // Forwards the tap to the row via callOnClick; in radio mode this happens only while
            // unchecked.
            checkBox.setOnClickListener {
                if (enabled) {
                    if (mode == CheckboxMode.MODE_RADIOBUTTON) {
                        if (!isCheckedState()) {
                            callOnClick()
                        }
                    } else {
                        callOnClick()
                    }
                }
            }

        } else {
            label.text = fieldOption.text
            // Without links, a row tap clicks the checkbox; radio mode skips this when already
            // checked, so tapping a selected radio can't clear it.
            setOnClickListener {
                if (enabled) {
                    if (mode == CheckboxMode.MODE_RADIOBUTTON) {
                        if (!isCheckedState()) {
                            checkBox.performClick()
                        }
                    } else {
                        checkBox.performClick()
                    }
                }
            }
        }

        // A blank label is hidden; otherwise it gets an 8 dp start margin. layoutViews later reads
        // this same params object, so the margin survives.
        if (label.text.isBlank()) {
            label.visibility = View.GONE
        } else {
            label.layoutParams = (label.layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = DensityUtils.dpToPx(8)
            }
        }

        // First checkedChangeListener runs, then the list in insertion order, then a checkbox
        // error is cleared and mainActivity is told. The range is fixed before the loop, so
        // listeners added during dispatch first hear the next change.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!disableCheckedChangeListener) {
                checkedChangeListener?.onCheckedChanged(buttonView, isChecked)

                for (index in 0 until checkedChangeListeners.size) {
                    checkedChangeListeners[index].onCheckedChanged(buttonView, isChecked)
                }
                if (checkBox.hasError()) {
                    checkBox.setErrorStatus(false)
                    mainActivity.onFieldErrorCleared()
                }
            }
        }

        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES

        // CheckableAccessibility receives i + 1 along with the mode and option.
        ViewCompat.setAccessibilityDelegate(
            this,
            CheckableAccessibility(
                this,
                mode,
                fieldOption,
                i + 1
            )
        )

        // Must stay last, because it casts the layout params of the views added above.
        layoutViews()
    }

    fun addCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
        if (!checkedChangeListeners.contains(listener)) {
            checkedChangeListeners.add(listener)
        }
    }

    /**
     * Acts only when SdkConfig.isInForeground is false and the field is an agreement. A single
     * link whose string equals the text, ignoring case, selects the activate hint; otherwise the
     * links-menu hint is used. Text "Terms" with one link "terms" yields "Terms. " followed by the
     * localized activate hint.
     */
    fun updateAccessibilityDescription() {
        if (!SdkConfig.isInForeground &&
            fieldOption.field.params.contains("TDFieldOptionIsAgreement")) {
            label.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            checkBox.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            var description = fieldOption.text
            if (description != null) {
                if (fieldOption.links != null && fieldOption.links.isNotEmpty()) {
                    val actionHint = when {
                        fieldOption.links.size == 1 && fieldOption.links[0].string.equals(
                            fieldOption.text, true
                        ) -> {
                            Strings.localize("Double tap to activate.")
                        }
                        else -> {
                            Strings.localize("Double tap and hold for links menu.")
                        }
                    }
                    description = "$description. $actionHint"
                }
            }
            label.contentDescription = description

            // Built from label.text, so it reads the text that init set.
            checkBox.contentDescription = Strings.localizeFormatted(
                "%s Agreement.", label.text
            ) + " " + Strings.localize("Double tap to activate.")
        }
    }

    /**
     * Re-applies typography and accessibility text; requestLayout is posted so that it runs after
     * the current pass.
     */
    fun refresh() {
        applyTextStyle()
        updateAccessibilityDescription()
        post { requestLayout() }
    }

    /**
     * Only with a voice assistant and links does it build a Links submenu and set linksMenuShown,
     * which makes the span onClick ignore taps. Each item announces loading, passes its url to
     * vc.setTitle and returns false. "Menu Open" is announced in every case.
     */
    override fun onCreateContextMenu(menu: ContextMenu) {
        if (SdkConfig.isVoiceAssistantEnabled() && fieldOption.links.isNotEmpty()) {
            mainActivity.linksMenuShown = true
            mainActivity.onLinksMenuShown()
            menu.clear()
            val menuSub = menu.addSubMenu("Links")
            // A link whose url equals the literal compared here gets no menu item.
            fieldOption.links.forEach { l ->
                if (l.url != "http://bold") {
                    val m = menuSub.add(l.string)
                    m.setOnMenuItemClickListener {
                        announceForAccessibility(Strings.localize("Loading"))
                        vc.setTitle(l.url)
                        false
                    }
                }
            }
        }
        super.onCreateContextMenu(menu)
        this.announceForAccessibility(Strings.localize("Menu Open"))
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        label.setTextColor(labelColor)
    }

    /**
     * Enabled rows without links consume every event and click on ACTION_UP themselves. Otherwise
     * ACTION_UP still calls callOnClick, and the event also goes to the default handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (enabled && fieldOption.links.size <= 0) {
            if (event.action == MotionEvent.ACTION_UP) {
                this.callOnClick()
            }
            return true
        }
        if (event.action == MotionEvent.ACTION_UP) {
            this.callOnClick()
        }
        return super.onTouchEvent(event)
    }

    /**
     * The flag suppresses listeners and error clearing for this one update only; the label color
     * is refreshed afterwards.
     */
    fun setChecked(checked: Boolean) {
        disableCheckedChangeListener = true
        checkBox.setChecked(checked)
        disableCheckedChangeListener = false
        label.setTextColor(labelColor)
    }

    /**
     * The description picks its color from createTextColorStateList through its enabled state.
     * Passing true also lifts the lock that a read-required agreement places on the enabled flag.
     */
    override fun setEnabled(enabled: Boolean) {
        checkBox.isEnabled = enabled
        isFocusable = enabled
        this.enabled = enabled

        label.setTextColor(labelColor)

        description.isEnabled = enabled
    }

    /**
     * errorStatus feeds computeLabelColor, while the checkbox keeps its own flag for
     * hasErrorStatus.
     */
    fun setErrorStatus(status: Boolean) {
        errorStatus = status
        checkBox.setErrorStatus(status)
        label.setTextColor(labelColor)
    }

    fun setCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        checkedChangeListener = listener
    }

    /**
     * Delegates to the container, passing this row.
     */
    fun refreshStyle() {
        formCheckboxContainer.clearErrorStatuses(this)
    }

    fun isCheckedState(): Boolean {
        return checkBox.isChecked
    }

    /**
     * Reads the checkbox's own flag, which the checked-change listener clears, not errorStatus.
     */
    fun hasErrorStatus(): Boolean {
        return checkBox.hasError()
    }

    fun isCheckedValue(): Boolean {
        return isCheckedState()
    }
}
