package model

import android.view.View
import org.json.JSONObject

/** A video stream of a call participant: its ID, the view it plays in and its state. */
class StreamItem(
    val id: ComplexId,
    var view: View?,
    val info: JSONObject?,
    var pinned: Boolean,
    var isMuted: Boolean
)
