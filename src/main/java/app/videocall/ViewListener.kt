/*
 * Declares the view-side callbacks only. ClickActionListener in this package implements them by
 * building and updating Android views inside a container.
 */
package app.videocall

import android.view.View
import model.ParticipantThumbnail

/**
 * The view side of a call, driven by VideoCallController: the selected participant and the
 * thumbnail strip, the member's own preview, reconnection, hangup confirmation, the member's
 * audio and video state, and taking the views down.
 */
interface ViewListener {
    fun showSelectedParticipant(participant: ParticipantThumbnail?)
    fun updateThumbnails(thumbnails: List<ParticipantThumbnail>)
    fun onViewReady(view: View)
    fun onReconnecting(onPause: Runnable?)
    /** The member asked to hang up; onConfirmed runs once the hangup may go on. */
    fun onHangupRequested(onConfirmed: () -> Unit)
    fun onAudioChanged(isEnabled: Boolean)
    fun onVideoChanged(isEnabled: Boolean)
    /** Takes the call's views down, then runs onDone. */
    fun disconnect(onDone: () -> Unit)
    fun onLeaveRoom()
}
