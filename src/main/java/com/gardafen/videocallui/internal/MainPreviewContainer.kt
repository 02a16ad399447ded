/*
 * Hosts one preview view in previewLayout beside a label, and keeps the label's side icons and
 * accessibility description in step with the audio, speaking and screen-sharing flags. Each setter
 * stores its flag and then refreshes the icons, the description, or both.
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
import res.DrawableRes as Drawables
import res.IdRes as Ids
import res.LayoutRes as Layouts

internal class MainPreviewContainer(context: Context, attrs: AttributeSet?)
        : ConstraintLayout(context, attrs) {

    private val previewLayout: FrameLayout
    private val labelView: TextView
    private val noVideoImage: ImageView

    private var label: String? = null
    private var hasAudio = false
    private var hasVideo = false
    private var speaking = false
    private var screenSharing = false


    init {
        LayoutInflater.from(getContext()).inflate(Layouts.main_preview_container, this, true)

        previewLayout = findViewById(Ids.tdh_main_preview_layout)
        labelView = findViewById(Ids.tdh_main_label_text_view)
        noVideoImage = findViewById(Ids.tdh_main_no_video_image_view)
    }

    private fun updateContentDescription(){
        // Example: label "Host", no screen sharing and hasAudio true give "Host Video. Microphone
        // unmute"; a null label leaves a leading space.
        labelView.contentDescription = "${label ?: ""} ${if(screenSharing) "Screen Sharing" else "Video" }. Microphone ${if(hasAudio) "unmute" else "mute"}"
    }
    
    private fun updateIcons(){
        // No-audio takes priority over speaking, and 0 means no drawable on that side; a muted
        // participant who is speaking shows only the no-audio icon.
        val rightIcon = if(!hasAudio) Drawables.ic_no_audio else if(speaking) Drawables.ic_speaking else 0
        val leftIcon = if(screenSharing) Drawables.ic_screen_sharing else 0
        labelView.setCompoundDrawablesWithIntrinsicBounds(leftIcon,0,rightIcon,0)
    }
    
    fun setPreview(view: View, screenSharing: Boolean){
        this.screenSharing = screenSharing
        
        val child = previewLayout.indexOfChild(view)
        // A view already hosted here is left in place. Otherwise it is detached from any old
        // parent, since addView throws IllegalStateException for a view that still has one, and it
        // replaces whatever preview was shown.
        if (child == -1) {
            (view.parent as? ViewGroup)?.removeView(view)
            previewLayout.removeAllViews()
            previewLayout.addView(view)
        }
        updateIcons()
        updateContentDescription()
    }

    fun setLabel(label: String?){
        this.label = label
        labelView.text = label
        updateContentDescription()
    }

    fun setNoAudioIconVisible(visible: Boolean){
        // Inverted: visible = true sets hasAudio to false.
        hasAudio = !visible
        updateIcons()
        updateContentDescription()
    }

    fun setNoVideoIconVisible(visible: Boolean){
        hasVideo = !visible
        noVideoImage.visibility = if(visible) View.VISIBLE else View.GONE
        updateContentDescription()
    }

    fun setSpeaking(speaking: Boolean){
        this.speaking = speaking
        // Speaking only affects the right-hand icon, so the description is left unchanged.
        updateIcons()
    }
    
    fun clearPreview(){
        // Only the views are removed; the label, flags and icons keep their last values.
        previewLayout.removeAllViews()
    }

    fun setFont(typeface: Typeface){
        labelView.typeface = typeface
    }

}
