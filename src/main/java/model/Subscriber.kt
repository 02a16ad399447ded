package model

/** A participant of a video call and the streams it sends. */
class Subscriber(
    val id: String,
    val name: String,
    val isActive: Boolean,
    val isScreenSharing: Boolean,
    val streams: List<StreamItem>
)
