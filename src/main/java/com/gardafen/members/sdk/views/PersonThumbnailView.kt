/*
 * Stacks an image view over an initials circle in a FrameLayout whose size is parsed once from the
 * field's text. showImage decides which layer shows. Without an image, only the initials show.
 * With an image, the image shows straight away and the load callback either keeps it or falls back
 * to the initials. setFieldValue changes only what is shown; getFieldValue still returns the
 * field's own image.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.attachment.FormFieldView
import app.util.Strings
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer
import images.ImageCallback

/**
 * A person's round picture: the field's image when it has one and it loads, else the initials of
 * the field's title (the person's name) on a coloured circle. The size is the field's text
 * ("{width,height}" in dp), 48 dp by default; a tap runs the field's action.
 */
@SuppressLint("ViewConstructor")
class PersonThumbnailView(context: Context, private val field: FormField) : FrameLayout(context), FormFieldView {

    private val imageView = WebImageView(context, FormField())
    private val initialsView = TdAvatarInitials(context)

    init {
        field.view = this
        val size = thumbnailSize()
        // thumbnailSize gives pixels, already scaled by density.
        layoutParams = LinearLayout.LayoutParams(size[0], size[1])

        imageView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        imageView.setCircleShape(true)
        initialsView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        initialsView.initials = field.title
        // The style is set only when the field's colour parses; the text colour then defaults to
        // white. Otherwise the initials view keeps its own style.
        Strings.parseColor(field.color, context)?.let { background ->
            initialsView.setColorManager(
                TdAvatarInitials.AvatarStyle(background, Strings.parseColor(field.textColor, context) ?: android.graphics.Color.WHITE)
            )
        }
        addView(initialsView)
        // Added after the initials, so the image draws on top of them.
        addView(imageView)
        contentDescription = field.accessibilityLabel ?: field.title
        showImage(field.image)

        setOnClickListener { field.clickActionListener?.onClick(field) }
        // This has to come after setOnClickListener, which makes the view clickable; here clicking
        // is turned off again when the field has no action.
        isClickable = field.action != null
    }

    private fun thumbnailSize(): IntArray {
        val density = resources.displayMetrics.density
        // Braces are stripped and non-numbers dropped; "{40, 60}" at density 2 gives 80 by 120 px.
        // A result with any other count of numbers, such as "{40}" or "{a,60}", uses the 48 dp
        // square, which is 96 px at density 2.
        val parts = field.text?.replace("{", "")?.replace("}", "")?.split(",")?.mapNotNull { it.trim().toFloatOrNull() }
        return if (parts != null && parts.size == 2) {
            intArrayOf(Math.round(parts[0] * density), Math.round(parts[1] * density))
        } else {
            val side = Math.round(DEFAULT_SIZE_DP * density)
            intArrayOf(side, side)
        }
    }

    private fun showImage(image: String?) {
        if (image.isNullOrEmpty()) {
            imageView.visibility = View.GONE
            initialsView.visibility = View.VISIBLE
            return
        }
        imageView.visibility = View.VISIBLE
        // The image is shown before it has loaded, and the initials are hidden until the callback
        // reports a failure.
        initialsView.visibility = View.INVISIBLE
        imageView.loadImage(image, object : ImageCallback {
            override fun onLoaded(bitmap: android.graphics.Bitmap?) {
                imageView.visibility = View.VISIBLE
                initialsView.visibility = View.INVISIBLE
            }

            override fun onError() {
                imageView.visibility = View.GONE
                initialsView.visibility = View.VISIBLE
            }
        }, true)
    }

    override fun getFieldValue(): Any? = field.image

    override fun getField(): FormField = field

    override fun refresh() {
        initialsView.invalidate()
    }

    /**
     * This reloads the field's image, undoing whatever setFieldValue showed.
     */
    override fun reset() = showImage(field.image)

    override fun setFieldValue(value: Any?) = showImage(value?.toString())

    override fun getBottomMargin() = 0

    companion object {
        private const val DEFAULT_SIZE_DP = 48f

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            return ScreenFieldRenderer.Helper.addToParentPadded(context, root, index, PersonThumbnailView(context, field), field)
        }
    }
}
