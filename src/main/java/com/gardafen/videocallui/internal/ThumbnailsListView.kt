/*
 * Lays out thumbnail tiles in a single scrollable row or column and keeps them in step with the
 * item list it is given. setItems reuses tiles by complexId, binds changed items onto
 * ThumbnailContainer views and hands their ids to a Flow helper that positions them. Every touch
 * is intercepted and fed to a GestureDetector: drags scroll directly, flings run an OverScroller
 * that computeScroll advances each frame, and taps are hit-tested back to a tile's click listener.
 * Scroll offsets are clamped to the range from 0 to contentRight or contentBottom, which setItems
 * and the accessibility focus handling also respect.
 */
package com.gardafen.videocallui.internal

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.OverScroller
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import ej.dpToPx
import model.ComplexId
import kotlin.math.max
import kotlin.math.min

internal class ThumbnailsListView : ConstraintLayout {

    /**
     * Keeps the referenced tiles in one packed chain (WRAP_NONE) biased to the start, with 8dp
     * gaps; setOrientation switches its axis.
     */
    private val flow = Flow(context).apply {
        id = generateViewId()
        setHorizontalBias(0f)
        setVerticalBias(0f)
        setOrientation(Flow.HORIZONTAL)
        setWrapMode(Flow.WRAP_NONE)
        setHorizontalStyle(Flow.CHAIN_PACKED)
        setVerticalStyle(Flow.CHAIN_PACKED)
        setHorizontalGap(8.dpToPx())
        setVerticalGap(8.dpToPx())
    }

    /**
     * Cache of live tiles, matched to items by complexId; its order is insertion order, while the
     * on-screen order comes from flow.referencedIds.
     */
    private val viewHolders: MutableList<ViewHolder> = mutableListOf()

    private var orientation = HORIZONTAL

    /**
     * Read when a tile is clicked rather than when listeners are set, so it can be replaced at any
     * time.
     */
    var onItemClick: ((ThumbnailItem) -> Unit)? = null

    constructor(
        context: Context,
        attributeSet: AttributeSet?
    ) : super(context, attributeSet) {
        // LayoutTransition animates tiles as setItems adds and removes them.
        layoutTransition = LayoutTransition()

        addView(flow)

        // initGestures has to run before setOrientation, which calls overScroller.forceFinished;
        // the lateinit scroller would throw if it were still unset.
        initGestures()
        setOrientation(orientation)

        // Preview data for layout editors: 11 items, where odd indices have audio and even ones
        // are speaking.
        if (isInEditMode) {
            setItems(
                items = (0..10).map { index ->
                    val audio = (index % 2) == 1
                    val speaking = (index % 2) == 0
                    val id = "id#$index"
                    val mediaStreamId = "mediaStreamId#$index"
                    ThumbnailItem(
                        complexId = ComplexId(id, mediaStreamId),
                        label = "#$index",
                        hasAudio = audio,
                        hasVideo = false,
                        isScreenSharing = false,
                        isSpeaking = speaking,
                        videoView = null,
                        layoutSpecs = ThumbnailLayoutSpecs(
                            itemWidthPx = 100.dpToPx(),
                            itemHeightPx = 128.dpToPx()
                        )
                    )
                }
            )
        }
    }

    private fun bindViewHolder(viewHolder: ViewHolder) {
        // Destructuring relies on the data class component functions: the first gives the
        // container, the second the item.
        val (_, item) = viewHolder
        val (container) = viewHolder
        container.layoutParams = LayoutParams(item.layoutSpecs.itemWidthPx, item.layoutSpecs.itemHeightPx)

        // A null videoView leaves whatever video the container already holds.
        item.videoView?.let {
            container.setVideo(it, item.isScreenSharing)
        }

        container.setLabel(item.label)
        container.setNoAudioIconVisible(!item.hasAudio)
        container.setNoVideoIconVisible(!item.hasVideo)
        container.setSpeaking(item.isSpeaking)
    }

    // All touches go to the gesture detector in onTouchEvent
    override fun onInterceptTouchEvent(ev: MotionEvent?) = true

    private fun clampScroll() {
        when (orientation) {
            // Only the upper bound is checked, since the gesture code never scrolls below 0.
            // Example: with contentRight 300 after items are removed, scrollX 450 stops any fling
            // and snaps to 300.
            HORIZONTAL -> if (scrollX > contentRight) {
                overScroller.forceFinished(true)
                scrollTo(contentRight, 0)
            }
            VERTICAL -> if (scrollY > contentBottom) {
                overScroller.forceFinished(true)
                scrollTo(0, contentBottom)
            }
        }
    }

    /**
     * Largest child edge minus the view's size, floored at 0. The flow itself is always a child,
     * so the sequence is never empty. Example: bottoms up to 900 in a 600px-high view give 300.
     */
    private val contentBottom: Int get() = (children.map { it.bottom }.max() - measuredHeight).coerceAtLeast(0)

    private val contentRight: Int get() = (children.map { it.right }.max() - measuredWidth).coerceAtLeast(0)

    private lateinit var overScroller: OverScroller
    private lateinit var gestureListener: SimpleOnGestureListener
    private lateinit var gestureDetector: GestureDetector

    private fun initGestures() {
        overScroller = OverScroller(context)
        gestureListener = object : SimpleOnGestureListener() {
            // Returning true for the down event is needed for the detector to receive the rest of
            // the gesture, because onTouchEvent returns its result.
            override fun onDown(e: MotionEvent): Boolean {
                overScroller.forceFinished(true)
                ViewCompat.postInvalidateOnAnimation(this@ThumbnailsListView)
                return true
            }

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Velocities are negated because a leftward or upward swipe has to raise the
                // scroll offset; the limits keep the fling between 0 and the content end.
                overScroller.forceFinished(true)
                when (orientation) {
                    HORIZONTAL -> overScroller.fling(
                        scrollX, 0,
                        -velocityX.toInt(), 0,
                        0, contentRight,
                        0, 0
                    )
                    VERTICAL -> overScroller.fling(
                        0, scrollY,
                        0, -velocityY.toInt(),
                        0, 0,
                        0, contentBottom
                    )
                }
                ViewCompat.postInvalidateOnAnimation(this@ThumbnailsListView)
                return true
            }

            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                // distanceX and distanceY are the previous position minus the current one, so
                // adding them moves the content with the finger. Example: scrollX 280 plus 40 is
                // capped at a contentRight of 300.
                overScroller.forceFinished(true)
                when (orientation) {
                    HORIZONTAL -> scrollTo(
                        min(
                            max(scrollX + distanceX.toInt(), 0),
                            contentRight
                        ),
                        0
                    )
                    VERTICAL -> scrollTo(
                        0,
                        min(
                            max(scrollY + distanceY.toInt(), 0),
                            contentBottom
                        )
                    )
                }
                ViewCompat.postInvalidateOnAnimation(this@ThumbnailsListView)
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                viewHolders
                    .firstOrNull {
                        // Tile bounds are in content coordinates, so the scroll offset is
                        // subtracted to compare them with touch coordinates. Edges are inclusive
                        // and the first match wins.
                        e.x >= it.thumbnailContainer.left - scrollX &&
                        e.x <= it.thumbnailContainer.right - scrollX &&
                        e.y >= it.thumbnailContainer.top - scrollY &&
                        e.y <= it.thumbnailContainer.bottom - scrollY
                    }?.thumbnailContainer?.performClick()
                // The tap is consumed even when no tile was hit.
                return true
            }
        }
        gestureDetector = GestureDetector(context, gestureListener)
    }

    override fun computeScroll() {
        super.computeScroll()
        // Each scrollTo invalidates the view, which schedules the next draw and so the next call
        // here, until the scroller finishes.
        if (overScroller.computeScrollOffset()) {
            scrollTo(overScroller.currX, overScroller.currY)
        }
    }

    // Centers the child that receives accessibility focus
    override fun onRequestSendAccessibilityEvent(
        child: View?,
        event: AccessibilityEvent?
    ): Boolean {
        // Example: child.x 500 and width 100 in a 600px-wide view give 500 - 300 + 50 = 250, which
        // is then clamped between 0 and contentRight.
        if (event?.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && child != null) {
            overScroller.forceFinished(true)
            when (orientation) {
                HORIZONTAL -> scrollTo(
                    min(
                        max(child.x.toInt() - width / 2 + child.width / 2, 0),
                        contentRight
                    ),
                    0
                )
                VERTICAL -> scrollTo(
                    0,
                    min(max(0, child.y.toInt() - height / 2 + child.height / 2), contentBottom)
                )
            }
            ViewCompat.postInvalidateOnAnimation(this)
        }
        // The event is still passed up, so accessibility services receive it.
        return super.onRequestSendAccessibilityEvent(child, event)
    }

    override fun onTouchEvent(event: MotionEvent) = gestureDetector.onTouchEvent(event)

    /**
     * Any value other than HORIZONTAL or VERTICAL is stored but leaves the flow unchanged, and the
     * scrolling code then ignores both axes.
     */
    fun setOrientation(orientation: Int) {
        this.orientation = orientation
        overScroller.forceFinished(true)
        // The scroll is reset to 0 because an offset on the old axis has no meaning on the new
        // one.
        scrollTo(0, 0)
        ViewCompat.postInvalidateOnAnimation(this)
        if (orientation == HORIZONTAL) {
            flow.setOrientation(Flow.HORIZONTAL)
        } else if (orientation == VERTICAL) {
            flow.setOrientation(Flow.VERTICAL)
        }
    }

    /**
     * Runs in three steps: drop tiles whose complexId is gone, reuse or create a tile for each
     * item, then refresh click listeners and flow references; the scroll is clamped at the end
     * because content may have shrunk.
     */
    fun setItems(items: List<ThumbnailItem>) {
        // Remove stale item holders
        viewHolders
            .filter { viewHolder ->
                items.none { item -> item.complexId == viewHolder.thumbnailItem.complexId }
            }
            .forEach { staleHolder ->
                viewHolders -= staleHolder
                // filter builds a separate list, so removing from viewHolders inside this forEach
                // is allowed. clearVideo releases the video view so another tile can take it.
                staleHolder.thumbnailContainer.clearVideo()
                removeView(staleHolder.thumbnailContainer)
                // Both calls are needed: the first detaches the tile from this layout, the second
                // drops its id from the flow's references.
                flow.removeView(staleHolder.thumbnailContainer)
            }
        // Bind cached items, create new ones
        items
            .map { item ->
                viewHolders
                    .firstOrNull { cachedHolder -> cachedHolder.thumbnailItem.complexId == item.complexId }
                    ?.also { cachedHolder ->
                        if (item != cachedHolder.thumbnailItem) {
                            // Rebinding happens only when data class equality finds a change. If
                            // items repeat a complexId, every copy resolves to one holder, bound
                            // to the last differing copy, and its id appears twice in the
                            // references.
                            cachedHolder.thumbnailItem = item
                            bindViewHolder(cachedHolder)
                        }
                    }
                    ?: ViewHolder(
                        ThumbnailContainer(context).apply {
                            // A generated id is required because Flow refers to tiles by id.
                            id = generateViewId()
                        },
                        item
                    )
                        .also(viewHolders::add)
                        .also(::bindViewHolder)
                        .also { viewHolder -> addView(viewHolder.thumbnailContainer) }
            }
            // Hook click listeners
            .run {
                // Listeners are set again on every call and read viewHolder.thumbnailItem when
                // clicked, so they report the latest bound item. The referencedIds below follow
                // the order of items, which sets the on-screen order.
                forEach { viewHolder ->
                    viewHolder.thumbnailContainer.setOnClickListener {
                        onItemClick?.invoke(viewHolder.thumbnailItem)
                    }
                }

                // Update references
                flow.referencedIds = map { it.thumbnailContainer.id }.toIntArray()
            }

        // Clamp scroll
        clampScroll()
    }

    /**
     * thumbnailItem is mutable so a cached tile can be rebound in place without being recreated.
     */
    private data class ViewHolder(
        val thumbnailContainer: ThumbnailContainer,
        var thumbnailItem: ThumbnailItem
    )

    /**
     * Equality of these fields decides whether setItems rebinds a cached tile.
     */
    data class ThumbnailItem(
        val complexId: ComplexId,
        val label: String?,
        val hasAudio: Boolean,
        val hasVideo: Boolean,
        val isScreenSharing: Boolean,
        val isSpeaking: Boolean,
        val videoView: View?,
        val layoutSpecs: ThumbnailLayoutSpecs
    )

    /**
     * Pixel sizes used as the tile's fixed layout params.
     */
    data class ThumbnailLayoutSpecs(
        val itemWidthPx: Int,
        val itemHeightPx: Int
    )

    companion object {
        // Scrolls along x
        const val HORIZONTAL = 1
        // Scrolls along y
        const val VERTICAL = 0
    }
}
