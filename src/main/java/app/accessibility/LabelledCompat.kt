/*
 * Base helper that appends its one mutable index label to the inherited content description.
 * Callers set the label with setIndexLabel, and it applies from the next node build.
 */
package app.accessibility

import android.view.View
import app.attachment.AccessibilityConfig

/**
 * Accessibility helper whose content description can be followed by an index label, so repeated
 * rows of the same field read apart ("Relationship 2").
 */
abstract class LabelledCompat<out V : View>(
    view: V,
    config: AccessibilityConfig,
    isActive: () -> Boolean
) : AccessibilityHelper<V>(view, config, isActive) {

    private var indexLabel: String? = null

    fun setIndexLabel(indexLabel: String?) {
        this.indexLabel = indexLabel
    }

    override fun buildContentDescription(): String? {
        val description = super.buildContentDescription()
        // A null or blank index leaves the description as it is; description "Relationship" with
        // index "2" gives "Relationship 2".
        val index = indexLabel?.takeIf { it.isNotBlank() } ?: return description
        return if (description.isNullOrBlank()) index else "$description $index"
    }
}
