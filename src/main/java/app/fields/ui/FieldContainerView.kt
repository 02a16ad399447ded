/*
 * Builds one grouped form field as a vertical stack of rows and dividers, all described by the
 * options parsed from the field's data. The container draws its own border, corner radius and
 * optional fill. For each list item it creates either a FieldRowView or a thin divider view. When
 * the field params make the group collapsible, header rows get a chevron and a click listener. On
 * a header click, the chevron rotation and the visibility of every non-header child change inside
 * a delayed transition on the parent. The companion factory creates the view and hands it to the
 * screen renderer at a given index.
 */
package app.fields.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.transition.AutoTransition
import android.transition.ChangeTransform
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import app.attachment.AppFonts
import app.attachment.ColorUtils
import app.attachment.DimensionUtils
import app.attachment.FieldOptionsParser
import app.attachment.FormFieldView
import app.screens.ScreenActions
import app.text.StringUtils
import app.util.LayoutApplier
import com.gardafen.members.sdk.data.FieldOptions
import com.gardafen.members.sdk.data.FieldOptions.FieldListItem
import com.gardafen.members.sdk.data.FieldOptions.FieldListItem.FieldOptionResource
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.Padding
import fieldlayout.ScreenFieldRenderer
import res.ColorRes
import res.DimenRes

/**
 * A composite view for groups, where individual items are added as rows and dividers.
 * Groups can be collapsible/expanded by applying view visibility and animating a change to the transform.
 */
class FieldContainerView(context: Context, private val field: FormField, private val controllerActions: ScreenActions): LinearLayout(context), FormFieldView {
    /**
     * applyCollapsedState skips every child in this list, so header rows stay visible whether the
     * group is open or closed.
     */
    private val headerViews = mutableListOf<View>() // required for showing collapsed headers
    init {
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // match width, wrap height
        val horizontalMargin = DimensionUtils.dimenResToPx(context, DimenRes.horizontalMargin)
        // The top margin is the vertical margin and the bottom margin is 0, so the spacing between
        // stacked fields comes only from each field's top margin.
        layoutParams.setMargins(
            horizontalMargin,
            DimensionUtils.dimenResToPx(context, DimenRes.verticalMargin),
            horizontalMargin,  0)

        this.layoutParams = layoutParams // set margins, match parent
        orientation = LinearLayout.VERTICAL // row layout

        // style the viewBg and border
        val options = FieldOptionsParser.parse(field.data)
        val containerDrawable = GradientDrawable()
        // The border width is given in dp and converted to pixels, with the dimension resource as
        // the default; a missing border color gives a black stroke.
        containerDrawable.setStroke(
            options.borderWidth?.toInt()?.let { DimensionUtils.dpToPx(context, it) } ?: DimensionUtils.dimenResToPx(context, DimenRes.borderWidth),
            options.borderColor?.let { ColorUtils.parseColor(context, it) } ?: Color.BLACK )
        containerDrawable.cornerRadius = options.cornerRadius?.toInt()?.let { DimensionUtils.dpToPx(context, it).toFloat() }
            ?: DimensionUtils.dimenResToPx(context, DimenRes.cornerRadius).toFloat()
        // The fill is only set when a color is given, so without one the drawable keeps the
        // GradientDrawable default.
        options.color?.let { containerDrawable.setColor(ColorUtils.parseColor(context, it)) }
        background = containerDrawable

        // configure grouped row options from params
        val params = field.params
        // Collapsing is opt-in, but once a group is collapsible it starts collapsed unless
        // TDFieldOptionNotCollapsed is also present.
        val collapsible = params.contains("TDFieldOptionCollapsible")
        val collapsed = !params.contains("TDFieldOptionNotCollapsed")

        // parse, configure row for appearance, index header row for collapse, assign expand/collapse on-click listener
        options.items?.forEach { item: FieldListItem ->
            val rowPadding = item.padding?.let{ Padding(it) }

            // This when has no else branch, so items of any type other than ITEM or DIVIDER add no
            // view.
            when(item.type) {
                FieldOptions.ItemType.ITEM.value -> {
                    val rowView = FieldRowView(context, controllerActions = controllerActions)
                    item.title?.let{ title ->
                        rowView.setTitle(title.text)
                        // A bold title also gets the medium body size; bold subtitles and details
                        // keep the size the font already carries.
                        if(title.params?.let{ StringUtils.contains(it, "bold") } == true) rowView.setTitleFont(AppFonts.MEDIUM_FONT.withMediumBodySize(context))
                    } ?: rowView.setTitleVisible(false)
                    item.subtitle?.also { subtitle ->
                        rowView.setSubtitle(subtitle.text)
                        if(subtitle.params?.let{ StringUtils.contains(it, "bold") } == true) rowView.setSubtitleFont(AppFonts.MEDIUM_FONT)
                        subtitle.textAlignment?.let{ if(!StringUtils.isBlank(it)) rowView.setSubtitleGravity(alignmentToGravity(it)) }
                        // A missing or blank textColor falls back to the default text color, so a
                        // color is always set explicitly.
                        rowView.setSubtitleTextColor(subtitle.textColor?.takeIf { !StringUtils.isBlank(it) }?.let { ColorUtils.parseColor(context, it) } ?: ContextCompat.getColor(context, ColorRes.defaultTextColor))
                        subtitle.relativeWidth?.let { rowView.setSubtitleRelativeWidth(it.toDouble().toFloat()) }
                    } ?: rowView.setSubtitleVisible(false)
                    item.details?.also { details ->
                        rowView.setDetails(details.text)
                        if(details.params?.let{ StringUtils.contains(it, "bold") } == true) rowView.setDetailsFont(AppFonts.MEDIUM_FONT)
                        details.textAlignment?.let{ if(!StringUtils.isBlank(it)) rowView.setDetailsGravity(alignmentToGravity(it)) }
                        rowView.setDetailsTextColor(details.textColor?.takeIf { !StringUtils.isBlank(it) }?.let { ColorUtils.parseColor(context, it) } ?: ContextCompat.getColor(context, ColorRes.defaultTextColor))
                        details.links?.let { links -> if(links.isNotEmpty()) rowView.setDetailsLinks(links) }
                    } ?: rowView.setDetailsVisible(false)
                    item.icon?.also { icon: FieldOptionResource ->
                        icon.name?.let { rowView.setIconFromResourceName(it) }
                        icon.width?.let { StringUtils.toNumber(it)?.toInt()?.let{ rowView.setIconWidth(it) } }
                        icon.color?.let { if(!StringUtils.isBlank(it)) rowView.setIconColorFilter(ColorUtils.parseColor(context, it)) }
                        // With an icon present, the padding's left value also becomes the start
                        // margin of both the title and the subtitle, on top of the row padding
                        // applied below.
                        rowPadding?.let {
                            val startMargin = DimensionUtils.dpToPx(context, it.left)
                            rowView.setTitleStartMargin(startMargin)
                            rowView.setSubtitleStartMargin(startMargin)
                        }
                    } ?: rowView.setIconVisible(false)
                    // Padding is applied after every part is configured, and rows without an item
                    // padding keep the layout's own padding.
                    rowPadding?.let { LayoutApplier.applyPadding(rowView, it) }

                    // header rows show the chevron and toggle the other rows on click
                    if(collapsible && item.isHeader == true) {
                        headerViews.add(rowView)
                        rowView.setCarrotIconVisible(true)
                        rowView.setCarrotIconColorFilter(ContextCompat.getColor(context, ColorRes.carrotTint))
                        // A collapsed header starts with its chevron turned 180 degrees, so every
                        // later toggle flips it in step with the rows' visibility.
                        if(collapsed) rowView.rotateCarrotIcon()
                        rowView.setOnClickListener { view: View -> onHeaderClick(this, rowView, view) }
                    }

                    // Children are added in item order, and applyCollapsedState later walks them
                    // in that same order.
                    this.addView(rowView)
                }
                FieldOptions.ItemType.DIVIDER.value -> {
                    val divider = View(context)
                    // dims, margins, color
                    val margins = ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, item.height?.let{ DimensionUtils.dpToPx(context, it.toInt()) } ?: DimensionUtils.dimenResToPx(context, DimenRes.dividerHeight))
                    rowPadding?.let {
                        margins.setMargins(
                            DimensionUtils.dpToPx(context, it.left),
                            DimensionUtils.dpToPx(context, it.top),
                            DimensionUtils.dpToPx(context, it.right),
                            DimensionUtils.dpToPx(context, it.bottom))
                    }
                    divider.layoutParams = margins
                    // The divider uses the container's border color, and a blank value falls back
                    // to black.
                    divider.setBackgroundColor(options.borderColor?.takeIf { !StringUtils.isBlank(it) }?.let { ColorUtils.parseColor(context, it) } ?: Color.BLACK)
                    this.addView(divider)
                }
            }
        }
        // The group is hidden without animation while it is built, and only when it has at least
        // one header; otherwise no row could bring the others back.
        if(collapsible && collapsed && headerViews.isNotEmpty()) applyCollapsedState(false)
        // The field is given a reference to this view, so other code can reach the group through
        // its FormField.
        field.view = this
    }
    /**
     * With animated false, every non-header child becomes GONE. With animated true, each one
     * flips: a VISIBLE row becomes GONE, and a GONE or INVISIBLE row becomes VISIBLE. Dividers are
     * children too, so they hide and show along with the rows.
     */
    private fun applyCollapsedState(animated: Boolean) { // hides non-header rows, or toggles them when animated
        children.forEach { view ->
            if(!headerViews.contains(view)) view.visibility = if(animated && view.visibility != View.VISIBLE) View.VISIBLE else View.GONE
        }
    }
    /**
     * Any value other than left, right or center, such as "justify", maps to Gravity.START, which
     * is the same as left.
     */
    private fun alignmentToGravity(alignment: String): Int {
        return when(alignment) {
            "left" -> Gravity.START
            "right" -> Gravity.END
            "center" -> Gravity.CENTER
            else -> Gravity.START
        }
    }
    /**
     * A group holds no value of its own, so the FormFieldView value and reset calls do nothing and
     * getFieldValue returns null.
     */
    override fun refresh() { }
    override fun getField(): FormField = field
    override fun getFieldValue(): Any? { return null }
    override fun getBottomMargin(): Int {
        return 0
    }
    override fun reset() { }
    override fun setFieldValue(aValue: Any?) { }
    private fun onHeaderClick(container: FieldContainerView, rowView: FieldRowView, view: View) {
        // The container must already be attached to a ViewGroup parent when a header is clicked,
        // or this cast throws.
        val parent = container.parent as ViewGroup

        val interpolator = AccelerateInterpolator()
        val delay: Long = 200 // ms

        // AutoTransition animates the rows fading and the layout changing size. The
        // ChangeTransform below targets only the chevron, so that its rotation animates too.
        val transitionSet1 = TransitionSet()
            .addTransition(AutoTransition().apply {
                duration = delay
            }) // can also use .setDuration(delay)

        val transition2 = ChangeTransform().apply { duration = delay; this.interpolator = interpolator }
        transition2.addTarget(rowView.getCarrotIconView())
        // beginDelayedTransition records the current state of the parent's scene, so it must run
        // before the rotation and the visibility changes below. Any change made before this call
        // would jump instead of animate.
        TransitionManager.beginDelayedTransition(parent, transitionSet1.addTransition(transition2))

        rowView.rotateCarrotIcon()

        container.applyCollapsedState(true) // toggle the non-header rows of the group
    }
    /**
     *  Factory for the grouped container view.
     *  bind(): creates the group view and adds it to the root view at the given index; for a
     *  ConstraintLayout root it also applies the field padding. Always returns true.
     */
    companion object FieldViewFactory {
        fun bind(context: Context, rootView: ViewGroup, field: FormField, index: Int, controllerActions: ScreenActions): Boolean {
            val fieldContainerView = FieldContainerView(context, field, controllerActions)
            ScreenFieldRenderer.Helper.let { binder ->
                binder.addFieldView(fieldContainerView, rootView, index)
                if (rootView is ConstraintLayout) binder.applyFieldPadding(context, field)
            }
            return true
        }
    }
}
