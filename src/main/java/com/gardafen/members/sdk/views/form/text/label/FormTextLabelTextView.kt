/*
 * Shows a form field's label text as a styled, optionally clickable TextView. The main constructor
 * reads a TextStyle from the FormField and applies text, font, gravity, margins and layout in
 * order. Every setText goes through the override: it stores the plain text, adds any helper text
 * for display, then applyLinks turns field links into bold or clickable spans. Clicks go to the
 * field's click listener, to link spans, or, when the voice assistant is on, to a context menu
 * that lists the links. Touches may also be forwarded to known parent containers so they show
 * pressed feedback.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat

import com.gardafen.members.sdk.MainActivity2 as ActivityBase
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FieldLayout
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import app.fields.ui.FieldContainerView
import com.gardafen.members.sdk.views.FormFieldView2
import com.gardafen.members.sdk.views.FooterIconButton
import com.gardafen.members.sdk.views.TextLinkSpan
import com.gardafen.members.sdk.views.calendar.SelectionHeader

import app.attachment.AppFonts
import app.attachment.AppUtils
import app.attachment.ColorUtils
import app.attachment.ErrorAware
import app.attachment.FieldLabels
import app.attachment.FormFieldView
import app.attachment.SelectableLinkMovementMethod
import app.attachment.SpanLinkMovementMethod
import app.attachment.TypefaceSpan

import app.accessibility.LabelClickBinding
import app.screens.ScreenActions
import app.util.Strings
import app.util.applyPadding
import app.util.toStringOrEmpty

import fieldlayout.FieldLayoutApplier
import fieldlayout.FieldLayoutHelper
import fieldlayout.TextAlign
import fieldlayout.TextStyleVariants
import fieldlayout.TextStyles
import fieldlayout.TypographyFonts
import fieldlayout.TypographyStyle

import res.DimenRes
import res.DrawableRes
import res.IdRes

import formlabel.FormTextLabel
import formlabel.TextStyle

import holder.FieldHolder

import chat.ChatProperty

import decoration.FieldDecorator
import decoration.LayoutDecorator

import display.DensityUtils

import java.util.Locale

class FormTextLabelTextView : AppCompatTextView, FormFieldView, FieldHolder, ErrorAware, LayoutDecorator {

    /**
     * Kept only so the ErrorAware contract can read it back; nothing in this view changes its
     * drawing.
     */
    private var errorStatus = false
    override fun setErrorStatus(status: Boolean) { errorStatus = status }
    override fun hasErrorStatus(): Boolean = errorStatus
    private var field: FormField? = null
    override fun getField(): FormField? = field
    private val style: TextStyle
    /**
     * The stored label: all-caps applied but no helper suffix. getText returns this value, so
     * callers never see the helper text.
     */
    private var text: CharSequence = ""
    var helperText: CharSequence? = null
        set(helperText) {
            field = helperText
            // Re-runs setText with the stored text so the helper suffix is added or removed right
            // away; while the label is empty, the change only shows on the next setText.
            if (!TextUtils.isEmpty(this.text)) {
                this.setText(this.text)
            }
        }
    private var actionHandler: ScreenActions? = null
    /**
     * What the TextView currently displays, helper suffix included; applyLinks builds its spans
     * from this rather than from the stored text.
     */
    private val fullText: CharSequence
        get() = super.getText()
    private val decorator = FieldDecorator(this)

    /**
     * Used for XML inflation and plain construction. No FormField is bound, so the style is built
     * from a null field.
     */
    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = android.R.attr.textViewStyle) : super(context, attrs, defStyleAttr) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setBackgroundResource(DrawableRes.textBackground)
        }
        this.style = TextStyle(context, null)

        setFormTextLabelAccessibilityDelegate(null)
    }

    /**
     * Same as the field constructor, but also keeps the ScreenActions handler that every link
     * click and link menu item relies on through actionHandler!!.
     */
    constructor(context: ActivityBase, field: FormField, vc: ScreenActions) : this(context, field) {
        this.actionHandler = vc

        if (style.hasLinkStyle()) {
            // The links helper's result replaces the stored text, so later setText calls on the
            // same text keep what it returns.
            this.text = AppUtils.setLinks(field, this, -16752388, vc, context)
        }
    }

    constructor(context: Context, field: FormField) : super(context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setBackgroundResource(DrawableRes.textBackground)
        }
        // The field is bound and the style created before setText, because setText reads
        // style.isAllCaps and applyLinks reads field.links.
        this.field = field
        field.view = this
        this.style = TextStyle(context, field)

        setText(style.text().toStringOrEmpty())

        applyFont()

        val gravity = when (style.align()) {
            TextAlign.LEFT -> Gravity.START
            TextAlign.CENTER -> Gravity.CENTER_HORIZONTAL
            TextAlign.RIGHT -> Gravity.END
        }
        setGravity(gravity)

        // Footer labels sit flush; other labels get the fieldMargin dimension on both sides.
        val margin = if (!field.isFooter) context.resources.getDimensionPixelSize(DimenRes.fieldMargin) else 0
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(margin, 0, margin, 0)
        layoutParams = lp

        // Runs after the LinearLayout params above and may replace them with wrapping
        // RelativeLayout params, so the margins set above are dropped in that case.
        applyLayoutParams()
        applyMaxLines()

        style.layout()?.let { applyLayout(it, false) }

        style.padding()?.let { applyPadding(it) }

        this.setOnClickListener { view -> this@FormTextLabelTextView.handleFieldClick(field, this, view) }

        val action = field.action
        // In practice true only when the field has an action with a non-empty type, since a null
        // action makes action?.type.isNullOrEmpty() true; such labels are focusable and skip the
        // link check.
        if (!((action == null && field.clickActionListener == null) || action?.type.isNullOrEmpty())) {
            this.isFocusable = true
            setFormTextLabelAccessibilityDelegate(field)
            return
        }

        val hasFieldLink = !(field.title == null || field.links.isNullOrEmpty()) && field.links.any { link ->
            link.url != "http://bold" && FieldLabels.isFieldLink(field, link)
        }

        this.isFocusable = hasFieldLink

        setFormTextLabelAccessibilityDelegate(field)
    }

    /**
     * The field's click listener always wins. When none is set and the voice assistant has links,
     * a tap opens a link only if it is the sole link and its string equals the field text ignoring
     * case, e.g. "Call us" and "call us".
     */
    private fun handleFieldClick(field: FormField, view: FormTextLabelTextView, v: View) {
        val listener = field.clickActionListener

        if (listener != null) {
            listener.onClick(field)
        } else if (view.hasLinks()) {
            if (!(field.title == null || field.links.isNullOrEmpty()) && field.links.size == 1 && field.links[0].string.equals(field.text.toString(), ignoreCase = true)) {
                view.actionHandler!!.openLink(field.links[0].url)
            }
        }
    }

    /**
     * Rebuilds spans over the displayed text, one link at a time in list order; a link with a null
     * url is ignored.
     */
    private fun applyLinks() {
        if (fullText.isEmpty()) {
            return
        }

        var text = SpannableString(this.fullText)

        field?.let {
            if (it.links != null) {
                for (link in it.links) {
                    if (link.url == null) continue

                    if (link.url == "http://bold") {
                        if (it.title.contains(link.string)) {
                            movementMethod = LinkMovementMethod.getInstance()

                            val idx = text.toString().indexOf(link.string)
                            if (idx != -1) {
                                text.setSpan(TypefaceSpan(AppFonts.fieldBodyFont().inBold().typeface), idx, idx + link.string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            continue
                        }
                    }

                    // Call and screen actions show the stored text as it is
                    if (link.url.startsWith("http://gardafen/action/call") || link.url.startsWith("http://gardafen/action/screen")) {
                        // Returns at once with the stored text (no helper suffix, no spans made so
                        // far), and the final setText below is skipped.
                        movementMethod = SelectableLinkMovementMethod.getInstance()
                        super.setText(this.text, TextView.BufferType.SPANNABLE)
                        return
                    }

                    val linkField = link.field
                    // A single option-link field replaces the whole display text with the link
                    // string, so its span starts at 0 and covers all of it.
                    if (linkField != null && linkField.params.contains("TDFieldOptionIsLink") && this.actionHandler != null && it.links.size == 1) {
                        movementMethod = SpanLinkMovementMethod()
                        text = SpannableString(link.string)
                        val span = object : TextLinkSpan(-16752388) {

                            override fun onClick(textView: View) {
                                // While the voice assistant has links, span taps do nothing and
                                // links are opened from the context menu instead.
                                if (!this@FormTextLabelTextView.hasLinks()) {
                                    this@FormTextLabelTextView.actionHandler!!.openLink(link.url)
                                }
                            }
                        }
                        val idx = text.toString().indexOf(link.string)
                        text.setSpan(span, idx, idx + link.string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        continue
                    }

                    if (link.field != null && this.actionHandler != null) {
                        // Checked against the field title but placed by indexOf in the displayed
                        // text, so a string missing there gets no span.
                        if (it.title.contains(link.string)) {
                            movementMethod = SpanLinkMovementMethod()
                            val span = object : TextLinkSpan(style.textColor()) {

                                override fun onClick(textView: View) {
                                    if (!this@FormTextLabelTextView.hasLinks()) {
                                        this@FormTextLabelTextView.actionHandler!!.openLink(link.url)
                                    }
                                }
                            }
                            val idx = text.toString().indexOf(link.string)
                            if (idx != -1) {
                                text.setSpan(span, idx, idx + link.string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        }
                    }
                }
            }
        }

        super.setText(text, TextView.BufferType.SPANNABLE)
    }

    override fun getText(): CharSequence {
        return this.text.toString()
    }

    /**
     * Empty input is stored as given and shown without a helper suffix; otherwise e.g. "Name" with
     * helper "optional" displays "Name (optional)".
     */
    override fun setText(text: CharSequence, type: TextView.BufferType) {
        var displayText = text
        if (!TextUtils.isEmpty(text)) {
            if (style.isAllCaps()) {
                this.text = text.toString().uppercase(Locale.getDefault())
            } else {
                this.text = text
            }

            displayText = if (helperText.isNullOrBlank()) this.text else String.format("%s (%s)", this.text, helperText)
        } else {
            this.text = text
        }

        super.setText(displayText, type)
        // Must follow super.setText, since applyLinks reads the displayed text back through
        // fullText.
        applyLinks()

        if (!displayText.isBlank()) {
            applyFont()
        }
    }

    /**
     * The colour is kept in the style too, because applyFont and the touch handler reset the
     * colour from style.textColor().
     */
    override fun setTextColor(color: Int) {
        super.setTextColor(color)
        style.setColor(color)
    }

    /**
     * Both a max-lines flag and a value are needed; overflow is then cut with an ellipsis at the
     * end.
     */
    private fun applyMaxLines() {
        if (style.hasMaxLines()) {
            style.maxLines()?.let {
                setMaxLines(it.toInt())
                ellipsize = TextUtils.TruncateAt.END
            }
        }
    }

    private fun applyLayoutParams() {
        if (style.wrapsWidth() || style.wrapsHeight()) {
            val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // The view is pinned to the parent's right edge, whatever the layout direction.
            if (style.isAlignedEnd()) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }

            layoutParams = lp
        }
    }

    override fun applyLayout(layout: FieldLayout, override: Boolean) {
        decorator.applyLayout(layout, override)
    }

    override fun getBottomMargin(): Int =
        resources.getDimensionPixelSize(DimenRes.bottomMargin)

    /**
     * Colour is set first because a valid field layout ends the method early. Otherwise the
     * regular or alternate typography sets line height (dp to px), font and bold weight; font
     * scaling is capped at 1.2 when FontUtils asks for it.
     */
    private fun applyFont() {
        super.setTextColor(style.textColor())

        field
                ?.takeIf { FieldLayoutHelper.isValid(it) }
                ?.layout?.let {
                    FieldLayoutApplier.apply(this, it)
                    return
                }

        var typographyStyle: TypographyStyle = TextStyles.regular

        if (style.isAlternate()) {
            typographyStyle = TextStyleVariants.alternate
        }

        typographyStyle.size()?.let { TextViewCompat.setLineHeight(this, DensityUtils.dpToPx(it.toInt())) }

        var font = TypographyFonts.fontFor(typographyStyle)

        if (style.isBold()) {
            font = font.inBold()
        }

        if (FontUtils.limitFontScale(field)) {
            FontUtils.setFont(this, font, 1.2f)
        } else {
            FontUtils.setFont(this, font)
        }
    }

    override fun reset() {}

    override fun refresh() {
        applyFont()
    }

    override fun getFieldValue(): String? {
        return null
    }

    override fun setFieldValue(value: Any) {}

    /**
     * Only TEXT properties are handled: the view and the field title both take the new value and
     * the accessibility delegate is rebuilt for it. Any other type returns false so another
     * handler can take it.
     */
    override fun handleProperty(property: ChatProperty): Boolean {
        when (property.type) {
            ChatProperty.PropertyType.TEXT -> {
                val value = property.value
                setText(value)
                field!!.title = value
                ViewCompat.setAccessibilityDelegate(this, LabelClickBinding(this, field))
                return true
            }

            else -> return false
        }
    }

    override fun setErrorMessage(errorMessage: String?) {
        super<ErrorAware>.setErrorMessage(errorMessage)
    }

    override fun onCreateContextMenu(menu: ContextMenu) {
        // The links menu is built only with the voice assistant on and at least one link. The
        // activity is flagged first so its own menu state matches, and a Close item ends the list.
        if (GardafenSdk.isVoiceAssistantEnabled() && field!!.links.size > 0) {
            (context as ActivityBase).linksMenuOpen = true
            (context as ActivityBase).refreshMenu()

            menu.clear()
            val links = mutableListOf<FieldLink>()
            for (link in field!!.links) {
                if (link.url != "http://bold") {
                    links.add(link)
                }
            }
            if (!links.isEmpty()) {
                menu.setHeaderTitle(Strings.localized("Links"))
                for (link in links) {
                    val mit = menu.add(link.string)
                    mit.setOnMenuItemClickListener { item ->
                        onLinkMenuItemClick(this, link, item)
                    }
                }
                val closeMenuItem = menu.add(Strings.localized("Close"))
                closeMenuItem.setOnMenuItemClickListener { item ->
                    onCloseMenuItemClick(menu, item)
                }
            }
            announceForAccessibility(Strings.localized("Links menu open"))

        }

        super.onCreateContextMenu(menu)
    }

    /**
     * The decorator draws under and over the normal text drawing, in that order.
     */
    override fun onDraw(canvas: Canvas) {
        decorator.drawBefore(canvas)
        super.onDraw(canvas)
        decorator.drawAfter(canvas)
    }

    /**
     * Touches are handled when the label is clickable or has links, or when it sits directly in
     * one of the listed containers or in a parent with one of the two layout ids.
     */
    private fun shouldHandleTouch(): Boolean {
        if (field?.clickActionListener != null || this.hasLinks() || (field?.links?.size ?: 0) > 0 || parent is FieldContainerView || parent is FormFieldView2 || parent is FormTextLabel || parent is FooterIconButton || parent is SelectionHeader) {
            return true
        }

        if (parent is RelativeLayout && (parent as RelativeLayout).id == IdRes.relativeParent) {
            return true
        }

        return parent is LinearLayout && (parent as LinearLayout).id == IdRes.linearParent
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false here leaves the event to the parent view.
        if (!isEnabled || !shouldHandleTouch()) return false

        val tdField = field
        if (tdField != null) {
            // Labels with links, or with no click listener, use the normal TextView handling so
            // the movement method can reach link spans.
            if (tdField.links.size > 0) {
                return super.onTouchEvent(event)
            }
            if (tdField.clickActionListener == null) {
                return super.onTouchEvent(event)
            }
        }

        if (parent is FieldContainerView || parent is FormFieldView2) {
            return super.onTouchEvent(event)
        }

        if (parent is RelativeLayout && (parent as RelativeLayout).id == IdRes.relativeParent) {
            return super.onTouchEvent(event)
        }

        // Manual press feedback: down and move use the pressed shade of the style colour, every
        // other action restores it.
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            super.setTextColor(ColorUtils.pressedColor(style.textColor()))
        } else {
            super.setTextColor(style.textColor())
        }

        if (event.action == MotionEvent.ACTION_UP) {
            // Runs the listener set in the constructor, which leads to handleFieldClick.
            this.callOnClick()
        }

        // The event is passed on so these parents can react to the same touch; the event is
        // consumed either way.
        if (parent is FormTextLabel) {
            (parent as FormTextLabel).handleTouch(event, false)
        } else if (parent is FooterIconButton) {
            (parent as FooterIconButton).onTouchEvent(event)
        }

        return true
    }

    fun setBold(bold: Boolean) {
        style.setBold(bold)
        applyFont()
    }

    override fun setLayerType(layerType: Int, paint: Paint?) {
        // Markdown fields ignore layer type changes and keep their current layer type.
        if (field?.params?.contains("TDFieldOptionMarkdown") == true) {
            return
        }

        super.setLayerType(layerType, paint)
    }

    fun setFormTextLabelAccessibilityDelegate(field: FormField?) {
        ViewCompat.setAccessibilityDelegate(this, LabelClickBinding(this, field))
    }

    /**
     * True only when the voice assistant is on and the field has links; link spans and single-link
     * clicks both depend on this.
     */
    fun hasLinks(): Boolean {
        return GardafenSdk.isVoiceAssistantEnabled() && field?.links?.isNotEmpty() == true
    }

    /**
     * Rebuilds link spans over the text currently displayed, without running setText again.
     */
    fun refreshLinks() {
        applyLinks()
    }

    private fun onLinkMenuItemClick(view: FormTextLabelTextView, link: FieldLink, item: MenuItem): Boolean {
        view.actionHandler!!.openLink(link.url)
        return true
    }

    private fun onCloseMenuItemClick(menu: ContextMenu, item: MenuItem): Boolean {
        menu.close()
        return true
    }
}
