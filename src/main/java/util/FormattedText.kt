package util

import android.view.View
import android.widget.TextView
import app.attachment.AppUtils

/**
 * Shows the text with its markdown (bold, italic, links) rendered as styled text; a null or empty
 * text clears the view and hides it, so a missing label or sub-label takes no room.
 */
fun TextView.setFormattedText(text: String?) {
    if (text.isNullOrEmpty()) {
        this.text = null
        visibility = View.GONE
    } else {
        this.text = AppUtils.renderMarkdown(context, null, text)
        visibility = View.VISIBLE
    }
}
