/*
 * Stacks item fields vertically in one block with the standard horizontal margins. The first item
 * creates the group through addItem, which inserts the group into the parent. Later items join
 * through attachToGroup, which keeps the fields list in the same order as the views.
 */
package fieldlayout

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.data.FormField
import res.DimenRes

/**
 * A vertical group that holds consecutive item fields (fields with the item option), so they sit
 * together in one block of the screen.
 */
class FieldItemView(context: Context) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            val margin = context.resources.getDimensionPixelSize(DimenRes.fieldHorizontalMargin)
            leftMargin = margin
            rightMargin = margin
        }
    }

    /** The fields in this group, in order. */
    val fields = ArrayList<FormField>()

    /**
     * Puts this new group into [viewGroup] at [insertIndex] (-1 appends) and [view] as its first
     * item. [indexInRoot] is the caller's index before any adjustment.
     */
    fun addItem(viewGroup: ViewGroup, indexInRoot: Int, insertIndex: Int, view: View, field: FormField) {
        // An existing id is kept; a fresh one is generated only when none is set.
        if (id == View.NO_ID) id = View.generateViewId()
        // Out-of-range indexes append: with 3 children, 5 or -2 becomes -1, while -1 to 3 are
        // kept.
        val index = if (insertIndex < -1 || insertIndex > viewGroup.childCount) -1 else insertIndex
        viewGroup.addView(this, index)
        attachToGroup(view, field)
    }

    /** Adds [view] of [field] as the next item of this group. */
    fun attachToGroup(view: View, field: FormField) {
        (view.parent as? ViewGroup)?.removeView(view)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The view was detached from any earlier parent just above, because addView rejects a view
        // that already has one.
        addView(view, params)
        fields.add(field)
    }
}
