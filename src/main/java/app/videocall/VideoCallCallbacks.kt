/*
 * Declares the callbacks only. Subscriber methods get the Subscriber concerned and stream methods
 * the StreamItem. The audio and video methods carry the new enabled state, and onViewReady hands
 * over a View.
 */
package app.videocall

import android.view.View
import model.StreamItem
import model.Subscriber

/**
 * What the video room tells its controller (VideoCallController): participants and their streams
 * coming and going, reconnection, the room view being ready, the member's audio and video being
 * switched, and back navigation from the stream.
 */
interface VideoCallCallbacks {
    fun onSubscriberConnected(subscriber: Subscriber)
    fun onSubscriberChanged(subscriber: Subscriber)
    fun onSubscriberRemoved(subscriber: Subscriber)
    /** A participant left the room together with all of its streams. */
    fun onSubscribersRemoved(subscriber: Subscriber)
    fun onStreamAdded(stream: StreamItem)
    fun onStreamDropped(stream: StreamItem)
    fun onReconnecting()
    fun onViewReady(view: View)
    fun onBackPressedFromStream()
    fun onAudioStateChanged(isEnabled: Boolean)
    fun onVideoStateChanged(isEnabled: Boolean)
}
