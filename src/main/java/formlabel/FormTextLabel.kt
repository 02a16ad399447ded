/*
 * Provides a label row that mirrors a press on its child text view: the text view forwards its
 * touch events to handleTouch, which sets the row's pressed state and can click the row on
 * release.
 */
package formlabel

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * A label row that holds a label text view and shows the press of its label: the text view
 * forwards its touch events here.
 */
open class FormTextLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Shows the pressed state while the finger is down; on release with [performClick] set the row
     * is clicked as well.
     */
    fun handleTouch(event: MotionEvent, performClick: Boolean): Boolean {
        when (event.actionMasked) {
            // A move keeps the row pressed even after the finger leaves it; only up or cancel
            // clears it.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> isPressed = true
            MotionEvent.ACTION_UP -> {
                isPressed = false
                // The click fires only on a finger lift, never on cancel.
                if (performClick) performClick()
            }
            else -> isPressed = false
        }
        // Every event is consumed, so the caller keeps receiving the rest of the gesture.
        return true
    }
}
