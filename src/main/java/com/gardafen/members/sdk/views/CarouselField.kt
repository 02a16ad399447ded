/*
 * Turns a form field's options into carousel pages. Each option becomes a PageLabel whose text is
 * rendered as markdown, as HTML or as plain text, depending on the field's params. Each label is
 * then inflated into a page view with its text and an optional author line. The companion's bind
 * builds the field and hands it to ScreenFieldRenderer for placement.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import app.attachment.AppFonts
import app.attachment.AppUtils
import app.attachment.ColorUtils
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer
import res.R

class CarouselField(activity: Activity, field: FormField) : CarouselFieldView(activity, field) {

    /**
     * Filled once by buildItems during construction; its size is the page count given to
     * setUpCarousel.
     */
    private var items = ArrayList<PageLabel>()

    init {
        // Must run before setUpCarousel, because the page count comes from items; items is
        // declared above this block, so it is already initialized here.
        buildItems()
        setUpCarousel(items.size)
    }

    private fun buildItems() {
        field.options.forEach { option ->
            val text = when {
                // Markdown is checked first, so a field that carries both option flags is rendered
                // as markdown.
                field.params.contains("TDFieldOptionMarkdown") -> AppUtils.renderMarkdown(activity, null, option.text)
                field.params.contains("TDFieldOptionHTML") -> HtmlCompat.fromHtml(option.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
                else -> option.text
            }
            // The third argument is the resolved text color, which the pages read back as
            // position; black is used when the field gives no color.
            items.add(
                PageLabel(
                    text,
                    option.value,
                    if (field.textColor.isNotEmpty()) ColorUtils.colorFromString(activity, field.textColor) else Color.BLACK
                )
            )
        }
    }

    override fun createPages(): ArrayList<View> {
        val pageViews: ArrayList<View> = ArrayList()
        items.forEach { pageLabel ->
            val pageLayout: View = activity.layoutInflater.inflate(R.layout.gardafen_carousel_page, null)
            pageLayout.findViewById<TextView>(R.id.labelText)?.apply {
                text = pageLabel.text
                setTextColor(pageLabel.position)
                letterSpacing = AppUtils.letterSpacingFor(this@CarouselField.context)
            }
            // option.value is read back as subtext; when it is empty the author line is hidden
            // rather than showing a lone dash.
            if (pageLabel.subtext.isNotEmpty()) {
                pageLayout.findViewById<TextView>(R.id.labelAuthor)?.apply {
                    text = ("-" + pageLabel.subtext)
                    setTextColor(pageLabel.position)
                    letterSpacing = AppUtils.letterSpacingFor(this@CarouselField.context)
                }
            } else {
                pageLayout.findViewById<View>(R.id.labelAuthor)?.visibility = View.GONE
            }
            pageViews.add(pageLayout)
        }
        return pageViews
    }

    override fun populatePages() {
        // Does nothing when pager is null; otherwise it restarts at the first page, adds every
        // page with the medium font, then sends one change notification.
        pager?.let { carousel ->
            carousel.currentIndex = 0
            carousel.pageViews.forEach { page ->
                FontUtils.setFont(page.findViewById(R.id.labelText), AppFonts.mediumFont())
                carousel.addPageView(page)
            }
            carousel.notifyPagesChanged()
        }
    }

    companion object CarouselFactory {
        var type = "carousel"

        /**
         * Always returns true; field padding is applied only when the root is a ConstraintLayout.
         */
        fun bind(context: MainActivity2, root: ViewGroup, field: FormField, index: Int): Boolean {
            val carouselField = CarouselField(context, field)
            val binder = ScreenFieldRenderer
            binder.addFieldView(carouselField, root, index)
            if (root is ConstraintLayout) {
                binder.applyFieldPadding(context, field)
            }
            return true
        }
    }
}
