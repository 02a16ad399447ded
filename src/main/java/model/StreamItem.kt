package model

import android.view.View
import org.json.JSONObject

/** A video stream of a call participant: its ID, the view it plays in and its state. */
class StreamItem(
    val id: ComplexId,
    val view: View?,
    val info: JSONObject?,
    val pinned: Boolean,
    val isMuted: Boolean
)
