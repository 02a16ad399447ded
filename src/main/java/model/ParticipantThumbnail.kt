package model

import android.view.View

/** A thumbnail of the call's participant strip: one stream of a participant, or its placeholder. */
data class ParticipantThumbnail(
    val id: ComplexId,
    val name: String,
    val isActive: Boolean,
    val isMuted: Boolean,
    val isPinned: Boolean,
    val isScreenSharing: Boolean,
    val view: View?
)
