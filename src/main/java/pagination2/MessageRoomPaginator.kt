/*
 * Specializes ScrollPaginator for the list of rooms, with DEFAULT orientation and a 100 dp
 * threshold, on a scroll view found before construction. fetchNextPage copies the stored
 * pagination state for the listener. Unlike a room's message paginator, it asks only that a state
 * exists, not that the state has a "record_id".
 */
package pagination2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.views.ScreenScrollView
import display.DensityUtils
import org.json.JSONObject
import res.IdRes

/**
 * Pages the message center's list of rooms: when the member scrolls near the end of the list, the
 * listener gets the list's pagination state (the server's "pagination" object) to request the next
 * page. The spinner shows before the list's trailing child while the page loads.
 */
class MessageRoomPaginator(
    context: Context,
    listener: PaginationListener<JSONObject>,
    container: ViewGroup,
    activity: MainActivity
) : ScrollPaginator<JSONObject>(
    findScrollView(container, activity),
    DensityUtils.dpToPx(THRESHOLD_DP),
    ScrollPaginator.Orientation.DEFAULT,
    listener,
    container,
    context
) {

    // One listener instance, so detaching removes the listener that was attached.
    private val scrollListener: ViewTreeObserver.OnScrollChangedListener by lazy { ScrollListener() }

    override fun createScrollListener(): ViewTreeObserver.OnScrollChangedListener = scrollListener

    /**
     * The page to request: a copy of the pagination state. Without a state there is nothing to
     * request, so the paginator stays loading and delivers nothing.
     */
    override fun fetchNextPage(): JSONObject {
        val json = getJson()
        // No state has arrived yet: the loading flag is set and an empty object is returned in
        // place of a request.
        if (json == null) {
            setLoading(true)
            return JSONObject()
        }
        // The copy is made through its JSON text, so changes the listener makes to the request
        // never reach the stored state.
        return JSONObject(json.toString())
    }

    private companion object {
        const val THRESHOLD_DP = 100

        /** The scroll view around the list: the list's nearest scrolling ancestor, else the screen's. */
        fun findScrollView(container: View, activity: MainActivity): ScreenScrollView {
            // Walks up from the list's own parent, and the nearest ScreenScrollView wins, even
            // when outer ones exist.
            var parent = container.parent
            while (parent != null) {
                if (parent is ScreenScrollView) return parent
                parent = parent.parent
            }
            // This fallback runs inside the argument list of the superclass constructor, so a
            // missing view throws before the paginator exists.
            return activity.findViewById(IdRes.scrollView)
                ?: throw IllegalStateException("The message list has no scroll view")
        }
    }
}
