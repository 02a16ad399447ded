package content

import android.content.Context
import android.widget.FrameLayout

/**
 * A plain container for a field's content: field views extend it and add what they show.
 */
open class ContentView(context: Context) : FrameLayout(context)
