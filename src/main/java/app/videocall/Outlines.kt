/*
 * Builds a ViewOutlineProvider that rounds the corners of whatever view it is set on.
 */
package app.videocall

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * An outline with rounded corners of the given radius (pixels) over the whole view; the view
 * needs clipToOutline for its content to be clipped to it.
 */
fun rounded(radius: Float): ViewOutlineProvider = object : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // The view's current width and height are read on every call, so one provider can serve
        // views of any size.
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
