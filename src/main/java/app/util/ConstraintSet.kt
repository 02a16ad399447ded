/*
 * Keeps ConstraintHelper views such as a Flow in step with the views they reference. It uses the
 * visibilities held in the set rather than the views' current ones.
 */
package app.util

import android.view.View
import androidx.constraintlayout.widget.ConstraintHelper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

/*
 * ConstraintSet helpers (Java callers: ConstraintSetKt).
 */

/**
 * After the set was applied to the layout: a helper of the layout (a Flow) whose referenced views
 * are all GONE in the set is hidden too, so it takes no room; one with a shown view is shown.
 */
fun ConstraintSet.applyFlowVisibility(layout: ConstraintLayout) {
    for (i in 0 until layout.childCount) {
        val helper = layout.getChildAt(i) as? ConstraintHelper ?: continue
        val ids = helper.referencedIds
        // A helper that references no views is left as it is.
        if (ids.isEmpty()) continue
        // An id with no matching view in the layout does not count as shown.
        val anyShown = ids.any { id -> layout.getViewById(id) != null && getVisibility(id) != View.GONE }
        helper.visibility = if (anyShown) View.VISIBLE else View.GONE
    }
}
