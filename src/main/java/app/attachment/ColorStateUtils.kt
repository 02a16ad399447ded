/*
 * Helpers the field views share. One rebuilds a text view's colour as a two-state list so disabled
 * text fades. The others walk a view's parent chain upward to find an enclosing view by class or
 * by id.
 */
package app.attachment

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Text colour states and view-tree look-ups shared by the field views. */
object ColorStateUtils {

    /** Share of the normal text alpha a disabled text keeps. */
    private const val DISABLED_ALPHA = 0.38f

    /**
     * Gives the text view's current text colour a disabled state: the same colour at reduced
     * alpha while the view is disabled.
     */
    @JvmStatic
    fun apply(view: TextView) {
        // Takes the colour shown at the time of the call as the enabled colour. An opaque colour
        // gives a disabled alpha of round(255 x 0.38) = 97.
        val color = view.currentTextColor
        val disabled = Color.argb(Math.round(Color.alpha(color) * DISABLED_ALPHA), Color.red(color), Color.green(color), Color.blue(color))
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(disabled, color)
            )
        )
    }

    /** The nearest ancestor of [view] that is a [type], or null. */
    @JvmStatic
    fun <T : View> findAncestor(view: View, type: Class<T>): T? {
        var parent = view.parent
        while (parent != null) {
            if (type.isInstance(parent)) return type.cast(parent)
            parent = parent.parent
        }
        return null
    }

    /** The nearest ancestor group of [view] with the id [id], or null. */
    @JvmStatic
    fun findParentById(view: View, id: Int): ViewGroup? {
        var parent = view.parent
        while (parent != null) {
            if (parent is ViewGroup && parent.id == id) return parent
            parent = parent.parent
        }
        return null
    }

    @JvmStatic
    fun findParentWithId(view: View, id: Int): ViewGroup? = findParentById(view, id)
}
