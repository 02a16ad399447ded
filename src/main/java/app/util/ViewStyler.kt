/*
 * Applies typography fonts and compound-drawable tints to text views. It also turns configured
 * link strings in a text into bold or clickable spans that open through the screen's actions.
 * Several entry points simply forward to the same method.
 */
package app.util

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.screens.ScreenActions
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.FontUtils
import fieldlayout.TypographyFonts
import fieldlayout.TypographyStyle

/** Text styling of views: typography, compound-drawable tints and links in a text. */
object ViewStyler {

    /** The font (face and size) of the typography style on the view. */
    @JvmStatic
    fun applyTypography(view: TextView, style: TypographyStyle) {
        FontUtils.setFont(view, TypographyFonts.fontFor(style))
    }

    @JvmStatic
    fun applyStyle(view: TextView, style: TypographyStyle) = applyTypography(view, style)

    /** Tints the view's compound drawables (its icons) in the accent colour. */
    @JvmStatic
    fun applyAccentColor(view: TextView, accent: Int) = tintCompoundDrawables(view, accent)

    @JvmStatic
    fun setCompoundDrawableTint(view: TextView, color: Int) = tintCompoundDrawables(view, color)

    @JvmStatic
    fun tintCompoundDrawables(view: TextView, color: Int) {
        // One colour is used for every state, so pressed or disabled icons are tinted the same.
        TextViewCompat.setCompoundDrawableTintList(view, ColorStateList.valueOf(color))
    }

    /**
     * Marks each link's string (its first occurrence) in the view's text: the url "http://bold"
     * makes it bold, any other url makes it a link opened through the screen.
     */
    @JvmStatic
    fun applyLinks(view: TextView, links: List<FieldLink>, controllerActions: ScreenActions?) {
        // The text is rebuilt from its plain string, so any spans the view's text already had are
        // replaced.
        val text = view.text?.toString().orEmpty()
        if (text.isEmpty() || links.isEmpty()) return
        val spannable = SpannableString(text)
        var hasLink = false
        for (link in links) {
            val part = link.string ?: continue
            val url = link.url ?: continue
            // Only the first occurrence is marked. An empty string, or one not found in the text,
            // is skipped, since indexOf would match an empty string at 0.
            val start = text.indexOf(part)
            if (part.isEmpty() || start == -1) continue
            val end = start + part.length
            if (url == "http://bold") {
                spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // With no screen actions a click does nothing.
                        controllerActions?.openLink(url)
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                hasLink = true
            }
        }
        // Clickable spans only receive taps with LinkMovementMethod. A text with only bold parts
        // keeps its current movement method.
        if (hasLink) view.movementMethod = LinkMovementMethod.getInstance()
        view.text = spannable
    }
}
