package fieldlayout

import android.view.ViewGroup
import com.gardafen.members.sdk.data.FormField

/** Builds the views of a screen's fields into containers. */
interface FieldRenderer {
    /**
     * Builds the view of [field] and adds it to [root] at [indexInRoot] (null appends).
     *
     * @return whether the view went straight into [root] (not into a row or group).
     */
    fun addField(root: ViewGroup, indexInRoot: Int?, field: FormField): Boolean

    /** Puts the field views of the screen in the order of the screen layout's main section. */
    fun rearrangeSection()
}
