package model

/** A participant of a video call and the streams it sends. */
class Subscriber(
    val id: String,
    val name: String,
    var isActive: Boolean,
    var isScreenSharing: Boolean,
    val streams: MutableList<StreamItem> = mutableListOf()
)
