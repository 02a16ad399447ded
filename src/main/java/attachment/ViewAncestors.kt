/*
 * Searches upward only and starts at the parent, so the view itself never matches its own id.
 */
package attachment

import android.view.View
import android.view.ViewGroup

/** The nearest enclosing view group with that id, walking up the parents; null when there is none. */
fun View.findAncestorById(id: Int): ViewGroup? {
    var current = parent
    // The walk ends at the first parent that is not a View, where the hierarchy reaches its root.
    while (current is View) {
        if (current.id == id && current is ViewGroup) return current
        current = current.parent
    }
    return null
}

/** The nearest enclosing view group of [view] with that id (see findAncestorById). */
fun findViewGroup(view: View, id: Int): ViewGroup? = view.findAncestorById(id)
