/*
 * Provides the base delegate that the app's accessibility helpers extend. The platform calls
 * onInitializeAccessibilityNodeInfo, which fills the default node and then, only while the active
 * check passes, lets customizeNodeInfo overwrite the description, role, state, hint, enabled flag
 * and expand action. Subclasses override small getters instead of touching the node, and each slot
 * takes the first of its alias getters that returns non-null. The config supplies the separator
 * that joins description parts and the localization behind the localize helpers.
 */
package app.accessibility

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import app.attachment.AccessibilityConfig

/**
 * Base accessibility delegate that builds what a screen reader says about [view] from overridable
 * parts: a label, the text, a description and a value (joined into the content description), a
 * role, a state and a hint.
 *
 * Each part may be supplied under any of its names (for the label: getLabel, getContentLabel,
 * getContentDescription, contentDescriptionText, getAccessibleText); the first non-null one is
 * used. While [isActive] returns false the view keeps its default node.
 */
abstract class AccessibilityHelper<out V : View>(
    val view: V,
    protected val config: AccessibilityConfig,
    private val isActive: () -> Boolean
) : AccessibilityDelegateCompat() {

    /** The view this helper describes. */
    val accessibleView: V
        get() = view

    /** The view this helper describes. */
    val host: V
        get() = view

    /** The view this helper describes. */
    protected fun hostView(): V = view

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        // The default node is filled first, so the view's own text, actions and class stay when
        // the helper adds nothing or is inactive.
        super.onInitializeAccessibilityNodeInfo(host, info)
        // The check runs on every node build, so a change in its answer takes effect the next time
        // the node is requested, with no need to register the delegate again.
        if (!isActive()) {
            return
        }
        onInitializeNodeInfo(host, info)
    }

    /** Fills the node while the helper is active; subclasses add to it after calling super. */
    protected open fun onInitializeNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        customizeNodeInfo(host, info)
    }

    /** Writes the composed description, role, state, hint, enabled state and expand action. */
    protected open fun customizeNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        // Each setter runs only for a non-null value, so a slot with no answer keeps what the
        // default node put there.
        buildContentDescription()?.let { info.contentDescription = it }
        firstNonNull(getRoleName(), getRoleDescription(), roleDescription())?.let { info.roleDescription = it }
        // The disabled hint is the last fallback for the state and is used only when no other
        // state getter answers.
        firstNonNull(getStateDescription(), getStateText(), stateDescription(), getDisabledHint())?.let { info.stateDescription = it }
        firstNonNull(getHint(), hintText(), getActionHint())?.let { info.hintText = it }
        // Whenever the helper is active the enabled flag is overwritten from isViewEnabled, so a
        // subclass can report a view as disabled while it still takes touches.
        info.isEnabled = view.isViewEnabled()
        view.isExpanded()?.let { expanded ->
            info.addAction(if (expanded) AccessibilityActionCompat.ACTION_COLLAPSE else AccessibilityActionCompat.ACTION_EXPAND)
        }
    }

    /**
     * The label, text, description and value parts that are not blank, joined with the config's
     * separator; null when all are blank, so the node keeps its own content description.
     */
    protected open fun buildContentDescription(): String? {
        // Only null is skipped here: an empty label from an earlier alias still wins and is then
        // dropped as blank below, so later aliases are not tried.
        val label = firstNonNull(getLabel(), getContentLabel(), getContentDescription(), contentDescriptionText(), getAccessibleText())
        val parts = listOf(label, getText(), getDescription(), getValueDescription())
            .mapNotNull { it?.trim() }
            .filter { it.isNotEmpty() }
        // Example: label "Remove", no text and description " page 2 of 5 " are trimmed and joined
        // to "Remove. page 2 of 5" with the default separator.
        return if (parts.isEmpty()) null else parts.joinToString(config.separator)
    }

    protected open fun getLabel(): String? = null

    protected open fun getContentLabel(): String? = null

    protected open fun getContentDescription(): String? = null

    protected open fun contentDescriptionText(): String? = null

    protected open fun getAccessibleText(): String? = null

    protected open fun getText(): String? = null

    protected open fun getDescription(): String? = null

    protected open fun getValueDescription(): String? = null

    protected open fun getRoleName(): String? = null

    protected open fun getRoleDescription(): String? = null

    protected open fun roleDescription(): String? = null

    protected open fun getStateDescription(): String? = null

    protected open fun getStateText(): String? = null

    protected open fun stateDescription(): String? = null

    protected open fun getDisabledHint(): String? = null

    protected open fun getHint(): String? = null

    protected open fun hintText(): String? = null

    protected open fun getActionHint(): String? = null

    /** Whether the node is reported as enabled. */
    protected open fun @UnsafeVariance V.isViewEnabled(): Boolean = isEnabled

    /** Null for views that do not expand; otherwise the node offers collapse when true, expand when false. */
    protected open fun @UnsafeVariance V.isExpanded(): Boolean? = null

    protected fun translate(text: String, vararg args: Any?): String = config.localize(text, *args)

    protected fun localize(text: String, vararg args: Any?): String = config.localize(text, *args)

    protected fun localized(text: String, vararg args: Any?): String = config.localize(text, *args)

    /**
     * The JVM name keeps this extension from clashing with localized(String, vararg) above, since
     * both compile to a method that takes a String and an array.
     */
    @JvmName("localizedText")
    protected fun String.localized(vararg args: Any?): String = config.localize(this, *args)

    /**
     * A blank string counts as an answer; only null moves on to the next alias.
     */
    private fun firstNonNull(vararg values: String?): String? = values.firstOrNull { it != null }
}
