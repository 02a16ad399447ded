package model

/**
 * Identifies one tile of the video call: the participant's id plus the id of one of its media
 * streams (value). A participant's stream-less placeholder has a null value, so it never equals
 * one of that participant's stream tiles.
 */
data class ComplexId(
    val id: String,
    val value: String?
)
