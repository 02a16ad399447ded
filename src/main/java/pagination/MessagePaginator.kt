/*
 * Specializes ScrollPaginator for one message room, with REVERSE orientation and a 100 dp
 * threshold. The scroll listener is attached once in init. fetchNextPage builds the request, and
 * showResult and stopLoading clear the loading flag so that a later scroll can fetch again.
 */
package pagination

import android.content.Context
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.gardafen.members.sdk.views.ScreenScrollView
import display.DensityUtils
import org.json.JSONObject
import pagination2.PaginationListener
import pagination2.ScrollPaginator

/**
 * Loads older messages of a message room: when the member scrolls near the top of the list, the
 * listener gets the room's pagination state (the server's "pagination" object, whose "record_id"
 * names where the next older page starts) to request that page. The spinner shows at the top of
 * the container while the page loads.
 */
class MessagePaginator(
    scrollView: ScreenScrollView,
    listener: PaginationListener<JSONObject>,
    container: ViewGroup,
    context: Context
) : ScrollPaginator<JSONObject>(
    scrollView,
    DensityUtils.dpToPx(THRESHOLD_DP),
    ScrollPaginator.Orientation.REVERSE,
    listener,
    container,
    context
) {

    // One listener instance, so detaching removes the listener that was attached.
    private val scrollListener: ViewTreeObserver.OnScrollChangedListener by lazy { ScrollListener() }

    /**
     * Attached here because the lazy delegate behind scrollListener is set only after the
     * superclass constructor returns; calling createScrollListener any earlier would find it null.
     */
    init {
        attachScrollListener()
    }

    override fun createScrollListener(): ViewTreeObserver.OnScrollChangedListener = scrollListener

    /**
     * The page to request: a copy of the pagination state. Without a "record_id" there is no older
     * page, so the paginator stays in the loading state and delivers nothing.
     */
    override fun fetchNextPage(): JSONObject {
        val json = getJson()
        // Once this happens, the loading flag stays set until showResult or stopLoading clears it.
        if (json == null || !json.has(RECORD_ID_KEY)) {
            setLoading(true)
            return JSONObject()
        }
        // The copy is made through its JSON text, so changes the listener makes to the request
        // never touch the stored state.
        return JSONObject(json.toString())
    }

    /** The page request ended without a page: the spinner goes and scrolling may fetch again. */
    fun stopLoading() {
        setLoading(false)
        clearSpinner()
    }

    /** The server sent a newer pagination state (e.g. over the websocket); scrolling may fetch again. */
    fun applyUpdate(json: JSONObject) {
        onJsonReceived(json)
    }

    /** A page arrived: its pagination state replaces the old one and the next page may load. */
    override fun showResult(json: JSONObject?) {
        // super.showResult runs first, so loading is cleared only after the new state has been
        // taken in.
        super.showResult(json)
        setLoading(false)
    }

    private companion object {
        /**
         * Converted to pixels by DensityUtils once, at construction, so the threshold follows the
         * screen density.
         */
        const val THRESHOLD_DP = 100
        const val RECORD_ID_KEY = "record_id"
    }
}
