/*
 * Coordinates a video call between a room adapter that reports subscribers and streams and a view
 * listener that draws them. Builder collects settings, and build wires a duration tracker, a
 * ClickActionListener that calls back into this controller, and a VideoRoomAdapter that is
 * attached and configured at once. Adapter callbacks update the tracker, emit session events and
 * call refreshViews. refreshViews derives the pinned and selected ids and pushes one main
 * participant and the remaining thumbnails to the view.
 */
package app.videocall

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import events.UIEvent
import app.localization.ExecutionContext
import logging.Logger
import model.ComplexId
import model.ParticipantThumbnail
import model.StreamItem
import model.Subscriber
import monitoring.MediaMonitor
import org.json.JSONObject
import session.SessionPayload
import java.util.concurrent.TimeUnit

class VideoCallController private constructor() : VideoCallCallbacks {
    private lateinit var callState: CallState
    private lateinit var sessionDurationTracker: SessionDurationTracker
    lateinit var videoRoomAdapter: VideoRoomAdapter
    private var participantLimit = 0
    private lateinit var sessionPayload: SessionPayload
    private var logger: Logger? = null
    private var onPauseEvent: Runnable? = null
    private var eventListener: SessionEventListener? = null
    private var onStopEvent: Runnable? = null
    private var onResumeEvent: Runnable? = null
    private var userId: String? = null
    private var mediaMonitor: MediaMonitor? = null
    private var viewListener: ViewListener? = null
    private var screenLock: ScreenLock? = null
    /**
     * Raw id value of the pinned stream. It is kept as long as a stream with that value still
     * exists.
     */
    private var pinnedId: String? = null
    /**
     * Thumbnail shown as the main participant. Taps, pinned streams and refreshThumbnails set it,
     * and it survives an empty list.
     */
    private var selectedId: ComplexId? = null
    var hangupCallback: (() -> Unit)? = null

    /**
     * build throws unless setSessionPayload (lateinit), setContainer and setVideoSource
     * (requireNotNull) were called first.
     */
    class Builder(private val context: Context) {
        private var container: FrameLayout? = null
        private var userId: String = ""
        private lateinit var sessionPayload: SessionPayload
        private var participantLimit: Int = 0
        private var logger: Logger? = null
        private var eventListener: SessionEventListener? = null
        private var onStopEvent: Runnable? = null
        private var onResumeEvent: Runnable? = null
        private var onPauseEvent: Runnable? = null
        private var participantName = ""
        /**
         * Passed to SessionDurationTracker together with timeUnit, giving two minutes by default.
         */
        private var connectionTimeout = 2
        private var timeUnit = TimeUnit.MINUTES
        private var videoSource: ExecutionContext? = null
        private var callState = CallState()
        private var mediaMonitor: MediaMonitor? = null
        private var audioEnabled: Boolean = true
        private var videoEnabled: Boolean = true
        private var typeface: Typeface? = null
        fun setOnStopEvent(onStopEvent: Runnable) = apply {
            this.onStopEvent = onStopEvent
        }

        fun setContainer(container: FrameLayout) = apply {
            this.container = container
        }

        fun setParticipantLimit(limit: Int) = apply {
            this.participantLimit = limit
        }

        fun setLogger(logger: Logger?) = apply {
            this.logger = logger
        }

        fun setParticipantName(participantName: String) = apply {
            this.participantName = participantName
        }

        fun setSessionPayload(sessionPayload: SessionPayload) = apply {
            this.sessionPayload = sessionPayload
        }

        fun setMediaOptions(isAudioEnabled: Boolean, isVideoEnabled: Boolean) = apply {
            this.audioEnabled = isAudioEnabled
            this.videoEnabled = isVideoEnabled
        }

        fun setVideoSource(videoSource: ExecutionContext?) = apply {
            this.videoSource = videoSource
        }

        fun build(): VideoCallController {
            return VideoCallController().apply {
                sessionPayload = this@Builder.sessionPayload
                participantLimit = this@Builder.participantLimit
                logger = this@Builder.logger
                eventListener = this@Builder.eventListener
                onStopEvent = this@Builder.onStopEvent
                onResumeEvent = this@Builder.onResumeEvent
                onPauseEvent = this@Builder.onPauseEvent
                userId = this@Builder.userId
                mediaMonitor = this@Builder.mediaMonitor
                sessionDurationTracker = SessionDurationTracker(
                    this@Builder.logger,
                    this@Builder.timeUnit,
                    this@Builder.connectionTimeout
                )
                callState = this@Builder.callState
                // The bound handler references point at the new controller, so taps, control
                // buttons and orientation changes route back into it.
                viewListener = ClickActionListener(
                    this@Builder.context,
                    requireNotNull(this@Builder.container),
                    this@Builder.typeface,
                    requireNotNull(this@Builder.videoSource),
                    this::onThumbnailPressed,
                    this::onControlButtonPressed,
                    this::onOrientationChanged,
                    audioEnabled,
                    videoEnabled
                )
                videoRoomAdapter = VideoRoomAdapter(this, this@Builder.logger, mediaMonitor)
                // The adapter receives this controller as its callbacks; attach runs before
                // configure.
                videoRoomAdapter.attach(this@Builder.context)
                videoRoomAdapter.configure(
                    this@Builder.sessionPayload,
                    this@Builder.participantName,
                    this@Builder.audioEnabled,
                    this@Builder.videoEnabled
                )
                // The lock is created only for an Activity context. Otherwise screenLock stays
                // null and every later release is skipped.
                screenLock = (context as? Activity)?.let { ScreenLock(it) }?.apply {
                    setKeepScreenOn(true)
                    setOrientationLocked(true)
                }
            }
        }
    }

    private fun onOrientationChanged() = refreshViews()
    private fun clearCallbacks() = run { }

    fun pauseVideo() = videoRoomAdapter.pauseVideo()

    fun resumeVideo() = videoRoomAdapter.resumeVideo()

    fun stopVideo() = videoRoomAdapter.stopVideo()

    /**
     * Keeps the previous selection as the main participant if it is still listed, else uses the
     * first. With A, B, C and B selected, main is B and the strip is A, C. If D is selected but
     * missing, main becomes A and selectedId becomes A. An empty list gives a null main, an empty
     * strip and an unchanged selectedId.
     */
    private fun refreshThumbnails(thumbs: List<ParticipantThumbnail>) {
        val primary = when {
            thumbs.isEmpty() -> null
            selectedId != null -> thumbs.find { it.id == selectedId } ?: thumbs.first()
            else -> thumbs.first()
        }
        selectedId = primary?.id ?: selectedId
        viewListener?.showSelectedParticipant(primary)
        viewListener?.updateThumbnails(thumbs.filterNot { it.id == selectedId })
    }

    /**
     * Returns early while the current pin's stream still exists. Otherwise it pins and selects the
     * first stream flagged pinned.
     */
    private fun updatePinnedUser(subscribers: List<Subscriber>) {
        val streams = subscribers.flatMap { it.streams }
        if (pinnedId != null && streams.any { it.id.value == pinnedId }) return
        // let is called without a safe call, so it also runs on null. It then clears pinnedId and
        // leaves selectedId as it was.
        streams.firstOrNull { it.pinned }?.id.let {
            pinnedId = it?.value
            selectedId = it ?: selectedId
        }
    }

    private fun onThumbnailPressed(id: ComplexId) {
        selectedId = id
        refreshViews()
    }

    private fun refreshViews() {
        val subscribers = videoRoomAdapter.subscribers.orEmpty()
        updatePinnedUser(subscribers)
        // A stream-less thumbnail stands in when none of the visible streams is unpinned
        val thumbList = subscribers.flatMap { subscriber ->
            val streams = subscriber.streams.filter { !it.pinned || it.id.value == pinnedId }
            // A subscriber whose remaining streams are only pinned, or who has none, gets a
            // stream-less entry. If its only stream is the current pin, it yields a placeholder
            // plus that stream; with an unpinned stream as well, it yields just the two streams.
            val thumbs = if (streams.isEmpty() || streams.all { it.pinned })
                listOf(buildThumbnail(subscriber, null))
            else listOf()
            thumbs + streams.map { buildThumbnail(subscriber, it) }
        }
        refreshThumbnails(thumbList)
    }

    /**
     * The id pairs the subscriber id with the stream id value, or null for a placeholder. Without
     * a stream, muted and pinned are false and view is null.
     */
    private fun buildThumbnail(subscriber: Subscriber, stream: StreamItem?): ParticipantThumbnail {
        return ParticipantThumbnail(
            id = ComplexId(
                subscriber.id,
                stream?.id?.value
            ),
            name = subscriber.name,
            isActive = subscriber.isActive,
            isMuted = stream?.isMuted ?: false,
            isPinned = stream?.pinned ?: false,
            isScreenSharing = subscriber.isScreenSharing,
            view = stream?.view
        )
    }

    /**
     * Runs after the view listener finishes its disconnect, releasing the screen lock before the
     * caller's callback.
     */
    private fun finishDisconnect(callback: Runnable?) {
        screenLock?.setKeepScreenOn(false)
        screenLock?.setOrientationLocked(false)
        clearCallbacks()
        callback?.run()
    }

    fun disconnect(callback: Runnable?) {
        videoRoomAdapter.disconnect()
        // The callback reaches finishDisconnect only through the view listener's completion, so it
        // does not run while viewListener is null.
        viewListener?.disconnect { finishDisconnect(callback) }
    }

    /**
     * Does the same release as finishDisconnect, then tells the view and runs onStopEvent.
     */
    fun leaveRoom() {
        screenLock?.setKeepScreenOn(false)
        screenLock?.setOrientationLocked(false)
        clearCallbacks()
        viewListener?.onLeaveRoom()
        onStopEvent?.run()
    }

    override fun onSubscribersRemoved(subscriber: Subscriber) {
        // Each stream of the subscriber emits its own DISCONNECT event, while the tracker counts
        // one departure.
        subscriber.streams.forEach { removeStreamView(it.view, it.info) }
        sessionDurationTracker.onParticipantLeft()
        refreshViews()
    }

    override fun onSubscriberConnected(subscriber: Subscriber) {
        sessionDurationTracker.onParticipantJoined()
        refreshViews()
        logger?.info("subscriberConnected, user.id: ${subscriber.id}")
        // The count comes from the adapter's list at event time, or 0 when it is null.
        eventListener?.onSessionEvent(SessionEventListener.SessionEventType.CONNECT,
            SessionEventListener.SessionEventData(videoRoomAdapter.subscribers?.size ?: 0, null))
    }

    override fun onReconnecting() {
        // onResumeEvent runs at once, while onPauseEvent is handed to the view listener.
        onResumeEvent?.run()
        viewListener?.onReconnecting(onPauseEvent)
    }

    override fun onStreamAdded(stream: StreamItem) {
        // Every added stream view gets a newly generated id.
        stream.view?.id = View.generateViewId()
        // A pinned stream takes over the pin and the selection. refreshViews keeps it, because
        // updatePinnedUser returns early while it exists.
        if (stream.pinned) {
            pinnedId = stream.id.value
            selectedId = stream.id
        }
        refreshViews()
    }

    override fun onStreamDropped(stream: StreamItem) {
        removeStreamView(stream.view, stream.info)
        refreshViews()
    }

    private fun removeStreamView(view: View?, info: JSONObject?) {
        // Only logs and emits a DISCONNECT event carrying the current subscriber count and stream
        // info.
        logger?.info("onStreamDropped, removing view: $view")
        eventListener?.onSessionEvent(SessionEventListener.SessionEventType.DISCONNECT,
            SessionEventListener.SessionEventData(videoRoomAdapter.subscribers?.size ?: 0, info))
    }

    /**
     * The empty run turns a missing listener into a Unit result.
     */
    override fun onViewReady(view: View) = viewListener?.onViewReady(view) ?: run { }

    private fun onControlButtonPressed(event: UIEvent) {
        when (event) {
            // hangupCallback runs only when the view listener invokes its confirmation callback.
            UIEvent.HANGUP -> viewListener?.onHangupRequested {
                hangupCallback?.invoke()
            }
            UIEvent.CAMERA_TOGGLE -> videoRoomAdapter.toggleCamera()
            UIEvent.MUTE -> videoRoomAdapter.toggleMute()
            UIEvent.CAMERA_SWAP -> videoRoomAdapter.swapCamera()
            else -> {}
        }
    }

    /**
     * leaveRoom is the completion of disconnect, so it runs after finishDisconnect and then fires
     * onStopEvent.
     */
    override fun onBackPressedFromStream() = disconnect { leaveRoom() }

    override fun onSubscriberChanged(subscriber: Subscriber) {
        refreshViews()
    }

    override fun onSubscriberRemoved(subscriber: Subscriber) {
        refreshViews()
    }

    /**
     * Falls back to Unit when no view listener is set, as onViewReady does.
     */
    override fun onAudioStateChanged(isEnabled: Boolean) = viewListener?.onAudioChanged(isEnabled)
    ?: run { }


    override fun onVideoStateChanged(isEnabled: Boolean) = viewListener?.onVideoChanged(isEnabled)
        ?: run { }
}
