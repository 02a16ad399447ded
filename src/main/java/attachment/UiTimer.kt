/*
 * Every step is posted from the constructor to a Handler on the main looper, so the view changes
 * on the main thread.
 */
package attachment

import android.os.Handler
import android.os.Looper
import android.view.View
import org.json.JSONObject

/**
 * The UI timer of a button ("ui_timer_values"): the button stays disabled for "delay" seconds
 * after it is shown, and when "duration" is given it is hidden again that many seconds after it
 * became enabled.
 */
class UiTimer(private val view: View, values: JSONObject) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The values may be fractional: 1.5 gives 1500 ms. A missing or zero value skips that step.
     */
    private val delayMs = (values.optDouble("delay", 0.0) * 1000).toLong()
    private val durationMs = (values.optDouble("duration", 0.0) * 1000).toLong()

    init {
        if (delayMs > 0) {
            view.isEnabled = false
            // The hide is scheduled only once the view is enabled, so delay 2 and duration 5 hide
            // the view 7 s after creation.
            handler.postDelayed({ view.isEnabled = true; scheduleHide() }, delayMs)
        } else {
            scheduleHide()
        }
    }

    private fun scheduleHide() {
        if (durationMs > 0) {
            handler.postDelayed({ view.visibility = View.GONE }, durationMs)
        }
    }

    /** Stops the pending steps (e.g. when the view goes away). */
    fun cancel() {
        handler.removeCallbacksAndMessages(null)
    }
}
