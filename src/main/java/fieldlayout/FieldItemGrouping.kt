/*
 * Decides whether a field is an item, and which existing group it can join, by looking at the view
 * just before the insertion point.
 */
package fieldlayout

import android.view.ViewGroup
import com.gardafen.members.sdk.data.FormField

/** Groups consecutive item fields into one FieldItemView. */
object FieldItemGrouping {
    /** The field param that makes a field an item of a group. */
    const val ITEM_OPTION = "TDFieldOptionItem"

    @JvmStatic
    fun isItemField(field: FormField): Boolean = field.params?.contains(ITEM_OPTION) == true

    /**
     * Looks at the child of [viewGroup] at [index] (the child just before the insertion point):
     * when it is an item group, the new item joins it.
     *
     * @return the group to join (or null) and whether an item field was found there.
     */
    @JvmStatic
    fun findGroupAnchor(viewGroup: ViewGroup, index: Int, field: FormField): Pair<FieldItemView?, Boolean> {
        // An index outside the children finds no group.
        if (index < 0 || index >= viewGroup.childCount) return Pair(null, false)
        val child = viewGroup.getChildAt(index)
        // The flag is true exactly when a group is returned.
        return if (child is FieldItemView) Pair(child, true) else Pair(null, false)
    }
}
