/*
 * One square photo slot whose state, isPreviewImageSet, is set by overriding all four ImageView
 * image setters. Any non-null image marks the slot as filled and switches it to a cropped,
 * unfiltered picture. The settingPlaceholder guard keeps the slot's own "add" icon from counting
 * as a picture. updateFrame derives the border colour from errorStatus and isPreviewImageSet, so
 * it runs after either one changes. onMeasure makes the height equal to the width the row gives
 * the slot.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView

/**
 * One square slot of a photo picker: empty, it shows an "add" sign in a framed box (red while the
 * field shows an error); once a picture is put in it, it shows that preview. Slots sit side by
 * side in a row and share its width; all but the last in a row keep a gap at their end.
 */
@SuppressLint("ViewConstructor")
class PhotoPickerImageView(context: Context, hasEndMargin: Boolean) : AppCompatImageView(context) {

    private val density = resources.displayMetrics.density
    /**
     * A single drawable is the background; updateFrame changes its stroke in place.
     */
    private val frame = GradientDrawable().apply {
        cornerRadius = 8 * density
        setColor(Color.parseColor("#F5F6F6"))
    }
    /**
     * showPlaceholder calls the overridden setImageResource; without this guard, the add icon
     * would mark the slot as filled.
     */
    private var settingPlaceholder = false
    private var errorStatus = false

    /** Whether the slot shows a picture (not the empty "add" sign). */
    var isPreviewImageSet: Boolean = false
        private set

    init {
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            // The gap is 8 dp; at density 3 that is 24 px.
            if (hasEndMargin) marginEnd = Math.round(8 * density)
        }
        background = frame
        // This clips the picture to the rounded outline of the background.
        clipToOutline = true
        isClickable = true
        isFocusable = true
        showPlaceholder()
        updateFrame()
    }

    private fun showPlaceholder() {
        settingPlaceholder = true
        scaleType = ScaleType.CENTER
        setImageResource(android.R.drawable.ic_input_add)
        setColorFilter(Color.GRAY)
        contentDescription = "Add photo"
        settingPlaceholder = false
        // This is set after the guard is cleared, which is the step that makes the slot count as
        // empty.
        isPreviewImageSet = false
    }

    private fun onPreviewSet() {
        if (settingPlaceholder) return
        isPreviewImageSet = true
        clearColorFilter()
        scaleType = ScaleType.CENTER_CROP
        contentDescription = "Photo"
        updateFrame()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // A null drawable (or bitmap, 0 resource, null URI) leaves isPreviewImageSet as it was;
        // reset is the way back to the empty slot.
        if (drawable != null) onPreviewSet()
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        if (bm != null) onPreviewSet()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        if (resId != 0) onPreviewSet()
    }

    override fun setImageURI(uri: Uri?) {
        super.setImageURI(uri)
        if (uri != null) onPreviewSet()
    }

    /** Back to the empty slot. */
    fun reset() {
        showPlaceholder()
        updateFrame()
    }

    fun setErrorStatus(error: Boolean) {
        errorStatus = error
        updateFrame()
    }

    private fun updateFrame() {
        val color = when {
            // Red is shown only on an empty slot; a filled slot has a transparent border even
            // while the error status is on.
            errorStatus && !isPreviewImageSet -> Color.parseColor("#D32F2F")
            isPreviewImageSet -> Color.TRANSPARENT
            else -> Color.parseColor("#B1B3B3")
        }
        // The border is one dp wide, rounded to whole pixels.
        frame.setStroke(Math.round(density), color)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Square: as tall as it is wide.
        setMeasuredDimension(measuredWidth, measuredWidth)
    }
}
