/*
 * Describes one dot of a page indicator. The dots view's current page and page count are read on
 * every node build, so the announcement follows paging without rebuilding the delegate.
 */
package app.accessibility

import android.view.View
import app.attachment.AccessibilityConfig
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.views.PageDotsView

/**
 * Describes one page dot of a [PageDotsView] as "label, page n of m", with a selected state for the
 * current page.
 */
class DotAccessibilityDelegate(
    dot: View,
    private val dots: PageDotsView,
    private val index: Int,
    private val label: String?
) : AccessibilityHelper<View>(dot, AccessibilityConfig.current(), { GardafenSdk.isVoiceAssistantEnabled() }) {

    // With label "Intro", index 1 and four pages, the dot reads "Intro. page 2 of 4"; a null label
    // leaves only the page part.
    override fun getLabel(): String? = label

    // The index is zero-based, so the first dot reads as "page 1".
    override fun getDescription(): String? = "page %s of %s".localized(index + 1, dots.pagesCount)

    override fun getStateDescription(): String? =
        if (dots.currentPage == index) "Selected.".localized() else null

    override fun getHint(): String? =
        if (dots.currentPage != index && view.isClickable) "Double tap to activate.".localized() else null
}
