/*
 * Builds one view tree for a call inside the given container and drives it as the ViewListener.
 * The constructor lays out the views and wires taps from the thumbnail strip and the control
 * buttons to the given functions. It also starts watching the root's size for turns of the screen,
 * and adds the root to the container last. The controller then pushes participants and states
 * through the ViewListener methods, and every stream view it hands over is detached from its old
 * parent before it is placed. disconnect and onLeaveRoom take the root out of the container again.
 */
package app.videocall

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.localization.ExecutionContext
import com.gardafen.videocallui.internal.BottomWarningView
import com.gardafen.videocallui.internal.ControlButtons
import com.gardafen.videocallui.internal.MainPreviewContainer
import com.gardafen.videocallui.internal.ThumbnailsListView
import ej.dpToPx
import events.UIEvent
import model.ComplexId
import model.ParticipantThumbnail

/**
 * The call's views in the given container: the selected participant large, the other
 * participants in a thumbnail strip, the member's own preview in a corner, the control buttons
 * and a warning label. Taps on thumbnails and controls, and turns of the screen, go back to the
 * controller through the given functions.
 */
class ClickActionListener(
    private val context: Context,
    private val container: FrameLayout,
    typeface: Typeface?,
    private val strings: ExecutionContext,
    private val onThumbnailPressed: (ComplexId) -> Unit,
    private val onControlButtonPressed: (UIEvent) -> Unit,
    private val onOrientationChanged: () -> Unit,
    audioEnabled: Boolean,
    videoEnabled: Boolean
) : ViewListener {
    private val root = FrameLayout(context)
    private val mainPreview = MainPreviewContainer(context, null)
    private val thumbnails = ThumbnailsListView(context, null)
    private val controls = ControlButtons(context, null)
    private val warning = BottomWarningView(context, null)
    private val selfPreview = FrameLayout(context)
    /**
     * null until the first layout of the root; after that, whether the root was wider than tall at
     * its last layout.
     */
    private var landscape: Boolean? = null

    init {
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        // Children of a FrameLayout draw in the order they are added, so the main preview lies
        // under the corner preview, and the bottom column, added last, lies over both.
        root.addView(mainPreview, FrameLayout.LayoutParams(match, match))
        // The member's own preview sits in the top end corner at 100 by 128 in dpToPx units, the
        // same size each thumbnail item gets in updateThumbnails.
        root.addView(selfPreview, FrameLayout.LayoutParams(100.dpToPx(), 128.dpToPx(), Gravity.TOP or Gravity.END))
        val bottom = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        bottom.addView(warning, LinearLayout.LayoutParams(match, wrap))
        bottom.addView(thumbnails, LinearLayout.LayoutParams(match, 136.dpToPx()))
        bottom.addView(controls, LinearLayout.LayoutParams(wrap, wrap).apply { gravity = Gravity.CENTER_HORIZONTAL })
        root.addView(bottom, FrameLayout.LayoutParams(match, wrap, Gravity.BOTTOM))

        // Without a typeface the main preview keeps its own font.
        typeface?.let { mainPreview.setFont(it) }
        // ControlButtons gets a function rather than a value, so each call of it asks the system
        // again instead of using one answer taken here.
        controls.setup(strings) { isTalkBackActivated() }
        // The starting states come from the constructor; later changes arrive through
        // onAudioChanged and onVideoChanged.
        controls.setPublishAudio(audioEnabled)
        controls.setPublishVideo(videoEnabled)
        // The second argument of the event is not used; only the UIEvent goes to the controller.
        controls.setEventListener { event, _ -> onControlButtonPressed(event) }
        // Only the tapped item's complexId goes back, which updateThumbnails fills from each
        // ParticipantThumbnail's id.
        thumbnails.onItemClick = { item -> onThumbnailPressed(item.complexId) }
        root.addOnLayoutChangeListener { _, left, top, right, bottomEdge, _, _, _, _ ->
            val isLandscape = right - left > bottomEdge - top
            // The first layout only records the orientation. Later layouts call
            // onOrientationChanged only when it flips, not on every resize.
            if (landscape != null && landscape != isLandscape) {
                landscape = isLandscape
                onOrientationChanged()
            } else {
                landscape = isLandscape
            }
        }
        // The root is added after the layout listener is in place, so its first layout is seen and
        // sets the starting orientation.
        container.addView(root, FrameLayout.LayoutParams(match, match))
    }

    private fun isTalkBackActivated(): Boolean {
        // A missing AccessibilityManager counts as TalkBack being off.
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        return manager?.isTouchExplorationEnabled == true
    }

    /** A stream's view can show in one place only, so it leaves its old parent first. */
    private fun detach(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    override fun showSelectedParticipant(participant: ParticipantThumbnail?) {
        // With no selected participant, the large view and its label are emptied, and the audio
        // and video icons keep their last state.
        if (participant == null) {
            mainPreview.clearPreview()
            mainPreview.setLabel(null)
            return
        }
        val view = participant.view
        if (view != null) {
            detach(view)
            mainPreview.setPreview(view, participant.isScreenSharing)
        } else {
            mainPreview.clearPreview()
        }
        mainPreview.setLabel(participant.name)
        mainPreview.setNoAudioIconVisible(participant.isMuted)
        mainPreview.setNoVideoIconVisible(view == null)
    }

    override fun updateThumbnails(thumbnails: List<ParticipantThumbnail>) {
        // Every stream view in the list is taken out of its current parent first, wherever that
        // is, including the main preview if it is shown there.
        thumbnails.forEach { thumbnail -> thumbnail.view?.let { detach(it) } }
        // hasAudio is the inverse of isMuted, hasVideo is whether a view exists, and isSpeaking is
        // always false.
        this.thumbnails.setItems(thumbnails.map { thumbnail ->
            ThumbnailsListView.ThumbnailItem(
                complexId = thumbnail.id,
                label = thumbnail.name,
                hasAudio = !thumbnail.isMuted,
                hasVideo = thumbnail.view != null,
                isScreenSharing = thumbnail.isScreenSharing,
                isSpeaking = false,
                videoView = thumbnail.view,
                layoutSpecs = ThumbnailsListView.ThumbnailLayoutSpecs(
                    itemWidthPx = 100.dpToPx(),
                    itemHeightPx = 128.dpToPx()
                )
            )
        })
    }

    override fun onViewReady(view: View) {
        // The own preview holds one view only: the new view replaces whatever was there and fills
        // the corner frame.
        detach(view)
        selfPreview.removeAllViews()
        selfPreview.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun onReconnecting(onPause: Runnable?) {
        warning.setText(strings.getString("Reconnecting..."))
        warning.show()
        // onPause runs after the warning is shown, on the caller's thread.
        onPause?.run()
    }

    /** The room's exit asks the member (VideoVisitScreen2's exit dialog), so the hangup goes straight on to it. */
    override fun onHangupRequested(onConfirmed: () -> Unit) = onConfirmed()

    override fun onAudioChanged(isEnabled: Boolean) {
        // Only the control buttons follow the member's audio state; the previews are not touched.
        controls.setPublishAudio(isEnabled)
    }

    override fun onVideoChanged(isEnabled: Boolean) {
        controls.setPublishVideo(isEnabled)
    }

    override fun disconnect(onDone: () -> Unit) {
        // The root is removed before onDone runs, so the callback already sees the container
        // without the call's views.
        container.removeView(root)
        onDone()
    }

    override fun onLeaveRoom() {
        // Same removal as disconnect, without a callback.
        container.removeView(root)
    }
}
