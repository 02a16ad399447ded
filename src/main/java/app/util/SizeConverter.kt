/*
 * Maps a layout dimension to a size in pixels or to a LayoutParams constant (-1 or -2). The result
 * is a float that the caller turns into an int.
 */
package app.util

import android.content.res.Resources
import android.view.ViewGroup
import fieldlayout.Dimension
import fieldlayout.DimensionType

/**
 * Turns a field-layout [Dimension] into a LayoutParams size: MATCH_PARENT, WRAP_CONTENT or pixels
 * for a dp value. A percentage depends on the parent's size and gives null (size left unchanged).
 */
object SizeConverter {

    @JvmStatic
    fun convert(dimension: Dimension): Float? = when (dimension.type) {
        DimensionType.PARENT -> ViewGroup.LayoutParams.MATCH_PARENT.toFloat()
        DimensionType.WRAP -> ViewGroup.LayoutParams.WRAP_CONTENT.toFloat()
        // Uses the system display density rather than a context's, so 16dp at density 3 gives 48f.
        DimensionType.DP -> dimension.value * Resources.getSystem().displayMetrics.density
        DimensionType.PERCENT -> null
    }
}
