/*
 * Loads more pages as the user scrolls toward one end of a scroll view. A scroll listener compares
 * the distance to the loading edge with the threshold and with the previous distance. When a load
 * is due and none is running, the subclass fetches a page, a spinner goes into the container, and
 * the listener receives the page. Callers update the loading flag and the stored JSON through
 * startLoading, onJsonReceived, showResult and setJson.
 */
package pagination2

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.gardafen.members.sdk.views.ScreenScrollView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import org.json.JSONObject
import res.DimenRes

abstract class ScrollPaginator<T>(
    private val scrollView: ScreenScrollView,
    private val threshold: Int,
    private val scrollOrientation: Orientation,
    private val paginationListener: PaginationListener<T>,
    private val container: ViewGroup?,
    private val context: Context,
) {
    // Distance to the loading edge measured on the previous scroll event
    private var scrollY = 0
    /**
     * Spinner now in the container, or null; at most one is shown at a time.
     */
    private var spinner: ProgressSpinner? = null
    /**
     * While this is true, ScrollListener starts no fetch; onJsonReceived clears it.
     */
    private var loading = false

    private var json: JSONObject? = null

    /**
     * Called from onScrollChanged once a load is due; its result reaches the listener only if
     * loading is still false afterwards.
     */
    abstract fun fetchNextPage(): T

    abstract fun createScrollListener(): ViewTreeObserver.OnScrollChangedListener

    fun attachScrollListener() {
        val scrollListener = createScrollListener()
        // Removing before adding means the same listener object is never registered twice.
        scrollView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        scrollView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
    }

    /**
     * Marks a load in progress and drops any spinner already shown.
     */
    fun startLoading() {
        loading = true
        removeSpinner()
    }

    /**
     * Stores the page and removes the spinner, but leaves the loading flag unchanged; subclasses
     * may override it.
     */
    open fun showResult(json: JSONObject?) {
        this.json = json
        removeSpinner()
    }

    /**
     * Clears the loading flag and stores the page, leaving any spinner in place.
     */
    fun onJsonReceived(json: JSONObject) {
        loading = false
        this.json = json
    }

    fun detachScrollListener() {
        scrollView.viewTreeObserver.removeOnScrollChangedListener(createScrollListener())
    }

    fun getJson(): JSONObject? = json

    protected fun isLoading(): Boolean = loading

    protected fun setLoading(value: Boolean) {
        loading = value
    }

    fun setJson(json: JSONObject?) {
        this.json = json
    }

    private fun showSpinner() {
        // Returns early if a spinner already exists, so repeated calls add only one.
        if (spinner != null) return
        val spinner = ProgressSpinner(context)
        val dimenSpinSize = context.resources.getDimensionPixelSize(DimenRes.spinnerSize)
        val dimenSpace = context.resources.getDimensionPixelSize(DimenRes.spinnerMargin)
        val spinnerParams = LinearLayout.LayoutParams(dimenSpinSize, dimenSpinSize)
        spinnerParams.gravity = Gravity.CENTER_HORIZONTAL
        spinnerParams.setMargins(0, dimenSpace, 0, dimenSpace)
        spinner.layoutParams = spinnerParams
        // With no container the spinner is neither added nor remembered.
        container?.let {
            // DEFAULT inserts the spinner just before the last child: with 4 children it goes to
            // index 3. With no children the index is -1, which addView treats as the end. REVERSE
            // puts it first.
            val spinnerIndex = when (scrollOrientation) {
                Orientation.DEFAULT -> it.childCount - 1
                Orientation.REVERSE -> 0
            }
            it.addView(spinner, spinnerIndex)
            this.spinner = spinner
        }
    }

    fun clearSpinner() {
        removeSpinner()
    }

    private fun removeSpinner() {
        // Removes the spinner from the container and forgets it, so showSpinner can add a new one.
        spinner?.let {
            container?.removeView(it)
            spinner = null
        }
    }

    inner class ScrollListener : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {
            // The scroll view's last child is the content whose bottom edge is measured.
            val view = scrollView.getChildAt(scrollView.childCount - 1)
            val diff = when (scrollOrientation) {
                // DEFAULT measures the pixels left below the viewport: a content bottom of 2000, a
                // height of 800 and a scrollY of 1000 give 200. REVERSE uses the distance from the
                // top.
                Orientation.DEFAULT -> view.bottom - (scrollView.height + scrollView.scrollY)
                Orientation.REVERSE -> scrollView.scrollY
            }
            // A load is due only when the distance shrinks and falls below the threshold: with a
            // threshold of 300, distances 350 then 200 trigger a load.
            val scrolledUp = diff < scrollY
            val shouldLoad = diff < threshold && scrolledUp
            if (!isLoading() && shouldLoad) {
                fetchNextPage().let {
                    // The check runs again after the fetch, so setting loading inside
                    // fetchNextPage suppresses both the spinner and the callback.
                    if (!isLoading()) {
                        showSpinner()
                        paginationListener.onPageReady(it)
                    }
                }
            }
            // Stored on every event, whether or not a load started, as the baseline for the next
            // comparison.
            scrollY = diff
        }
    }

    enum class Orientation {
        DEFAULT, REVERSE
    }
}
