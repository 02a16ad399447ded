// A stand-in for the adapter between VideoCallController and the video service's room. No video
// service is available, so the room it joins has no other participants: it keeps the member's
// own audio and video switches, reports their changes to the controller, and has an empty
// participant list while configured.
package app.videocall

import android.content.Context
import logging.Logger
import model.Subscriber
import monitoring.MediaMonitor
import session.SessionPayload

class VideoRoomAdapter(
    private val callbacks: VideoCallCallbacks,
    private val logger: Logger?,
    private val mediaMonitor: MediaMonitor?
) {
    private var context: Context? = null
    private var audioEnabled = true
    private var videoEnabled = true
    private var videoPaused = false
    private var frontCamera = true

    /** The participants of the room; null while the adapter is not configured. */
    var subscribers: List<Subscriber>? = null
        private set

    fun attach(context: Context) {
        this.context = context
    }

    fun configure(sessionPayload: SessionPayload, participantName: String, isAudioEnabled: Boolean, isVideoEnabled: Boolean) {
        audioEnabled = isAudioEnabled
        videoEnabled = isVideoEnabled
        subscribers = emptyList()
        logger?.info("VideoRoomAdapter: configured for $participantName, adapter ${sessionPayload.session.adapterType}")
    }

    fun pauseVideo() {
        videoPaused = true
    }

    fun resumeVideo() {
        videoPaused = false
    }

    fun stopVideo() {
        videoPaused = true
        if (videoEnabled) {
            videoEnabled = false
            callbacks.onVideoStateChanged(false)
        }
    }

    fun toggleCamera() {
        videoEnabled = !videoEnabled
        callbacks.onVideoStateChanged(videoEnabled)
    }

    fun toggleMute() {
        audioEnabled = !audioEnabled
        callbacks.onAudioStateChanged(audioEnabled)
    }

    fun swapCamera() {
        frontCamera = !frontCamera
        logger?.info("VideoRoomAdapter: ${if (frontCamera) "front" else "back"} camera selected")
    }

    fun disconnect() {
        subscribers = null
        context = null
        logger?.info("VideoRoomAdapter: disconnected")
    }
}
