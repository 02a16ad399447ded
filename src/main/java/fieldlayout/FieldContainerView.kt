/*
 * Creates the view of a container field and fills it with child field views through the renderer.
 * addToRoot adds the container to the root, applies the field's padding, and then lets the
 * renderer add the children to the container.
 */
package fieldlayout

import android.content.Context
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField

/**
 * The view of a "container" field: a ConstraintLayout whose child fields are placed by their
 * layouts (sizes and anchors) through [constraintSet].
 */
class FieldContainerView(context: Context, val field: FormField) : ConstraintLayout(context) {

    /** The constraints of the children, applied once all children are configured. */
    val constraintSet = ConstraintSet()

    init {
        // Margin params, so margins can be set on the container.
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        field.view = this
    }

    companion object {
        /** The child fields of a container field: those of its layout, then those of its field layouts. */
        @JvmStatic
        fun childFields(field: FormField): List<FormField> {
            val children = ArrayList<FormField>()
            // The layout's own children come first, then those of each field layout in turn.
            // Duplicates are not removed.
            field.layout?.containerFields?.let { children.addAll(it) }
            field.fieldLayouts?.forEach { layout -> children.addAll(layout.containerFields) }
            return children
        }

        /** Builds the container of [field], adds it to [root] and renders its child fields in it. */
        @JvmStatic
        fun addToRoot(activity: MainActivity, root: ViewGroup, field: FormField, index: Int, renderer: ScreenFieldRenderer): Boolean {
            val container = FieldContainerView(activity, field)
            val added = ScreenFieldRenderer.Helper.addToParent(activity, root, index, container, field)
            ScreenFieldRenderer.Helper.applyFieldPadding(activity, field)
            renderer.addContainerFields(container, field, childFields(field))
            // Reports only whether the container itself went into root, not how the children
            // fared.
            return added
        }
    }
}
