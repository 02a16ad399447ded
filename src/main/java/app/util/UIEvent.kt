/*
 * Switches a selection-grid cell between its error look and its normal look.
 */
package app.util

import android.view.View
import util.setErrorState

/** Error marks of the cells of a selection grid (views/calendar/SelectionGrid). */
object UIEvent {

    /** Shows the cell in its error state, or back in its normal state (see util.setErrorState). */
    @JvmStatic
    fun setErrorStatus(view: View?, status: Boolean) {
        // A null view is ignored.
        view?.setErrorState(status)
    }
}
