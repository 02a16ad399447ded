/*
 * Inflates the thumbnail layout into itself and shows one participant tile: a video area holding
 * at most one video view, a label with compound icons, a stream image and a speaking outline. Each
 * setter stores its flag and then recomputes only the derived views that read it, so the setters
 * may be called in any order. The content description, icons and outline are rebuilt each time
 * from the stored label, speaking, noAudio and screenSharing values.
 */
package com.gardafen.videocallui.internal

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import ej.dpToPxFloat
import res.DrawableRes as Drawables
import res.IdRes as Ids
import res.LayoutRes as Layouts
import app.videocall.rounded

internal class ThumbnailContainer : ConstraintLayout {

    private val videoContainer: FrameLayout
    private val labelTextView: TextView
    private val videoStreamImageView: ImageView
    private val speakingOutlineView: View

    /**
     * Both constructors inflate with attachToRoot true, so the layout's views become children of
     * this tile and findViewById can resolve them; the outline from rounded, given 5dp in pixels,
     * together with clipToOutline keeps the video drawing inside that outline.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(Layouts.thumbnail_container, this, true)
        videoContainer = findViewById(Ids.tdh_video_container)
        labelTextView = findViewById(Ids.tdh_label_text_view)
        videoStreamImageView = findViewById(Ids.tdh_video_stream_image_view)
        speakingOutlineView = findViewById(Ids.tdh_speaking_outline_view)

        videoContainer.outlineProvider = rounded(5f.dpToPxFloat())
        videoContainer.clipToOutline = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(Layouts.thumbnail_container, this, true)
        videoContainer = findViewById(Ids.tdh_video_container)
        labelTextView = findViewById(Ids.tdh_label_text_view)
        videoStreamImageView = findViewById(Ids.tdh_video_stream_image_view)
        speakingOutlineView = findViewById(Ids.tdh_speaking_outline_view)

        videoContainer.outlineProvider = rounded(5f.dpToPxFloat())
        videoContainer.clipToOutline = true
    }

    private var speaking = false
    fun setSpeaking(speaking: Boolean) {
        this.speaking = speaking
        updateSpeakingOutline()
    }

    private var label: String? = null
    fun setLabel(label: String?) {
        this.label = label
        labelTextView.text = label
        labelTextView.visibility = VISIBLE
        updateContentDescription()
    }

    private var noAudio = false
    /**
     * noAudio stores the opposite of visible; while it is true the microphone-off icon is dropped
     * and the speaking outline may show.
     */
    fun setNoAudioIconVisible(visible: Boolean) {
        noAudio = !visible
        updateCompoundDrawables()
        updateSpeakingOutline()
        updateContentDescription()
    }

    private var noVideo = false
    fun setNoVideoIconVisible(visible: Boolean) {
        noVideo = !visible
        videoStreamImageView.visibility = if (visible) VISIBLE else GONE
        updateContentDescription()
    }

    private var screenSharing = false
    fun setVideo(view: View, isScreenSharing: Boolean) {
        screenSharing = isScreenSharing
        // A view that is already inside the container is kept as it is; otherwise it is detached
        // from any earlier parent first, because Android throws when adding a view that still has
        // a parent, and the previous video is removed so the container holds one child.
        if (videoContainer.indexOfChild(view) == -1) {
            (view.parent as? ViewGroup)?.removeView(view)
            videoContainer.removeAllViews()
            videoContainer.addView(view)
        }
        updateCompoundDrawables()
        updateContentDescription()
    }

    /**
     * Only the views are removed; screenSharing and the icons keep their last values until the
     * next setVideo.
     */
    fun clearVideo() {
        videoContainer.removeAllViews()
    }

    fun setFont(typeface: Typeface) {
        labelTextView.typeface = typeface
    }

    /**
     * Example: label "#3", no screen sharing and noAudio false give "#3 Video. Microphone mute"; a
     * null label leaves a leading space.
     */
    private fun updateContentDescription() {
        labelTextView.contentDescription = buildString {
            append(label.orEmpty())
            append(' ')
            append(if (screenSharing) "Screen Sharing" else "Video")
            append(". Microphone ")
            append(if (noAudio) "unmute" else "mute")
        }
    }

    private fun updateCompoundDrawables() {
        val leftDrawable = if (screenSharing) Drawables.ic_screen_sharing else 0
        val rightDrawable = if (noAudio) 0 else Drawables.ic_microphone_off

        labelTextView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, rightDrawable, 0)
    }

    /**
     * The outline shows only when speaking and noAudio are both true.
     */
    private fun updateSpeakingOutline() {
        speakingOutlineView.visibility = if (speaking && noAudio) VISIBLE else GONE
    }

    companion object
}
