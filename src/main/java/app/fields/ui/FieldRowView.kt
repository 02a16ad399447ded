/*
 * A ConstraintLayout row that inflates a fixed layout and binds five child views: title, subtitle,
 * details, icon and chevron. It sets the default fonts when created. After that it exposes setters
 * that change the text, color, font, gravity, visibility and size of each part. FieldContainerView
 * builds and styles these rows, and it drives the chevron through rotateCarrotIcon and
 * getCarrotIconView for collapsible headers.
 */
package app.fields.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.attachment.AppFonts
import app.attachment.DimensionUtils
import app.screens.ScreenActions
import app.util.ViewStyler
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.views.TDTextView
import res.IdRes
import res.LayoutRes

/**
 * A composite row view with a title, subtitle, details text, an icon and a chevron
 * that is shown for collapsible group headers.
 *
 * The fonts, colors, gravity and sizes of its parts can be changed after creation through the setters below.
 */
class FieldRowView(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    private val controllerActions: ScreenActions
) : ConstraintLayout(context, attrs, defStyleAttr) {
    // child views inflated from the row layout
    private val titleView: TDTextView
    private val subtitleView: TDTextView
    private val detailsView: TDTextView
    private val iconView: ImageView
    private val carrotIconView: ImageView
    init {
        // set bindings for displayed elements
        inflate(context, LayoutRes.field_row, this)
        // Each lookup is forced non-null, so the field_row layout must contain all five ids or
        // construction throws.
        titleView = findViewById<TDTextView>(IdRes.titleTdTextView)!!
        subtitleView = findViewById<TDTextView>(IdRes.subtitleTdTextView)!!
        detailsView = findViewById<TDTextView>(IdRes.detailsTdTextView)!!
        iconView = findViewById<ImageView>(IdRes.iconImageView)!!
        carrotIconView = findViewById<ImageView>(IdRes.carrotIconImageView)!!

        // default font and sizing
        setTitleFont(AppFonts.REGULAR_FONT_SPEC.withMediumBodySize(context))
        // Subtitle and details default to the regular body size, while the title defaults to the
        // medium body size; the setters below can replace any of these.
        setSubtitleFont(AppFonts.REGULAR_FONT_SPEC.withRegularBodySize(context))
        setDetailsFont(AppFonts.REGULAR_FONT_SPEC.withRegularBodySize(context))

        // The row is reported to accessibility services as important, so its text can be read as
        // one item.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

    }

    /**
     * Setters for simple properties, which simply forward calls to the corresponding views.
     */
    fun getCarrotIconView(): View = carrotIconView
    fun rotateCarrotIcon() {
        // Each call adds half a turn and wraps at a full turn, so the rotation alternates 0, 180,
        // 0. For example, 180 + 180 = 360, and 360 % 360 = 0.
        carrotIconView.rotation = (carrotIconView.rotation + 180) % 360
    }
    fun setCarrotIconColorFilter(color: Int) {
        this.carrotIconView.setColorFilter(color)
    }
    fun setCarrotIconVisible(visible: Boolean) {
        this.carrotIconView.visibility = if (visible) View.VISIBLE else View.GONE
    }
    fun setDetailsVisible(visible: Boolean) {
        this.detailsView.visibility = if (visible) View.VISIBLE else View.GONE
    }
    
    fun setDetails(text: String?) {
        this.detailsView.text = text;
    }
    fun setDetailsTextColor(color: Int) {
        this.detailsView.setTextColor(color)
    }
    fun setDetailsFont(font: FontUtils) {
        FontUtils.setFont(this.detailsView, font)
    }
    fun setDetailsGravity(gravity: Int) {
        this.detailsView.gravity = gravity
    }
    fun setDetailsLinks(links: List<FieldLink>) {
        ViewStyler.applyLinks(this.detailsView, links, controllerActions = controllerActions)
    }
    fun setIconFromResourceName(resourceName: String) {
        // getIdentifier looks the drawable up by name in the app's own package and returns 0 when
        // no such resource exists.
        val resourceID = this.resources.getIdentifier(resourceName, "drawable", context.packageName)
        if (resourceID != 0) iconView.setImageResource(resourceID) // will leave the existing icon in place on error
    }
    fun setIconColorFilter(color: Int) {
        this.iconView.setColorFilter(color)
    }
    fun setIconVisible(visible: Boolean) {
        this.iconView.visibility = if (visible) View.VISIBLE else View.GONE
    }
    fun setIconWidth(width: Int) {
        // The width is given in dp and converted to pixels here. It is written into the existing
        // layout params object, which the layout must already have set.
        this.iconView.layoutParams.width = DimensionUtils.dpToPx(this.context, width)
    }
    fun setSubtitle(text: String?) {
        this.subtitleView.text = text;
    }
    fun setSubtitleTextColor(color: Int) {
        this.subtitleView.setTextColor(color)
    }
    fun setSubtitleFont(font: FontUtils) {
        FontUtils.setFont(this.subtitleView, font)
    }
    fun setSubtitleGravity(gravity: Int) {
        this.subtitleView.gravity = gravity
    }
    fun setSubtitleVisible(visible: Boolean) {
        this.subtitleView.visibility = if (visible) View.VISIBLE else View.GONE
    }
    /**
     * The value is a fraction of the parent's width, such as 0.5 for half. ConstraintLayout only
     * honours it when the subtitle's width is match-constraint. The params are reassigned and a
     * layout is requested, so the new width takes effect.
     */
    fun setSubtitleRelativeWidth(width: Float) {
        val layoutParams = subtitleView.layoutParams as LayoutParams
        layoutParams.matchConstraintPercentWidth = width
        subtitleView.layoutParams = layoutParams
        subtitleView.invalidate()
        subtitleView.requestLayout()
    }
    /**
     * The margin is changed in place on the existing params, and no layout is requested here.
     * Callers set it while building the row, before it is first laid out.
     */
    fun setSubtitleStartMargin(marginStart: Int) {
        val layoutParams = (this.subtitleView.layoutParams as LayoutParams)
        layoutParams.marginStart = marginStart;
    }
    fun setTitle(text: String?) {
        this.titleView.text = text;
    }
    fun setTitleVisible(visible: Boolean) {
        this.titleView.visibility = if (visible) View.VISIBLE else View.GONE
    }
    fun setTitleFont(font: FontUtils) {
        FontUtils.setFont(this.titleView, font)
    }
    fun setTitleStartMargin(marginStart: Int) {
        (this.titleView.layoutParams as LayoutParams).marginStart = marginStart;
    }
}
