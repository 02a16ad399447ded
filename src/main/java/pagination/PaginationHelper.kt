/*
 * prepare normalizes a screen's "pagination" value before a room builds its paginator, and
 * attachPagination lays the container out again once messages are added. The value is looked for
 * in three places: the top-level map, a map under "screen_data", and a JSONObject under
 * "screen_data".
 */
package pagination

import android.view.ViewGroup
import app.screen.BaseScreen
import com.gardafen.members.sdk.data.Screen
import org.json.JSONObject

/** Prepares a message room's screen data and message list for paging through older messages. */
object PaginationHelper {

    private const val PAGINATION_KEY = "pagination"
    private const val SCREEN_DATA_KEY = "screen_data"

    /**
     * Makes the screen's "pagination" value (top level or in "screen_data") a JSON object, so it
     * can be read as one when the room sets up its paginator; a value sent as JSON text is parsed.
     */
    @JvmStatic
    fun prepare(screen: Screen) {
        // Each place is tried on its own; one that is absent, of another type or already an object
        // is left as it is.
        normalize(screen.data)
        (screen.data[SCREEN_DATA_KEY] as? MutableMap<String, Any?>)?.let { normalize(it) }
        (screen.data[SCREEN_DATA_KEY] as? JSONObject)?.let { data ->
            (data.opt(PAGINATION_KEY) as? String)?.let { text ->
                parse(text)?.let { data.put(PAGINATION_KEY, it) }
            }
        }
    }

    /**
     * After messages were added to the container, lays the list out again so the paginator's
     * scroll checks measure the new content.
     */
    @JvmStatic
    fun attachPagination(screen: BaseScreen, container: ViewGroup) {
        // Only screens with a scroll view get the layout pass; others are left untouched.
        if (screen.scrollView != null) {
            container.requestLayout()
        }
    }

    private fun normalize(data: MutableMap<String, Any?>) {
        (data[PAGINATION_KEY] as? String)?.let { text ->
            parse(text)?.let { data[PAGINATION_KEY] = it }
        }
    }

    private fun parse(text: String): JSONObject? =
        try {
            JSONObject(text)
        } catch (e: Exception) {
            // Text that is not valid JSON leaves the original string in place rather than making
            // prepare fail.
            null
        }
}
