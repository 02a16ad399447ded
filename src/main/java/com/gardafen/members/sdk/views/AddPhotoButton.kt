/*
 * A photo slot view that starts as a tinted add-photo icon and becomes a cropped preview with a
 * foreground overlay once a bitmap is set. reset() returns it to the icon state. The preview flag
 * and the accessibility text follow whichever of these two states was entered last. A separate
 * error flag swaps the rounded background, and setting a bitmap always clears that flag. Its
 * height is always derived from the width it is measured with.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import app.attachment.ColorUtils
import app.density.dpToPx
import app.density.dpToPxI
import res.DrawableRes
import app.util.Strings

@SuppressLint("ViewConstructor")
class AddPhotoButton(context: Context, hasRightMargin: Boolean) : AppCompatImageView(context) {
    companion object {
        private val CORNER_RADIUS_DP = 4f.dpToPx()
    }

    /**
     * Only setImageBitmap sets this to true, and reset() sets it back to false.
     */
    var isPreviewImageSet = false

    private var errorStatus = false
    private val normalBackground = ColorUtils.roundedBackground(CORNER_RADIUS_DP)
    private val errorBackground = ColorUtils.roundedErrorBackground(CORNER_RADIUS_DP, true)
    private val imageTint = ColorUtils.imageTintList()
    /**
     * The overlay drawable is created only when the first bitmap is set, and the same instance is
     * reused after that.
     */
    private val foregroundLazy = lazy { ColorUtils.foregroundDrawable() }

    init {
        // Layout setup
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            weight = 1f
            // A zero width with weight 1 lets sibling buttons share the row width equally.
            if (hasRightMargin) rightMargin = 16.dpToPxI()
        }

        // Appearance setup
        background = normalBackground
        // Clipping to the outline makes the photo's corners follow the rounded background.
        clipToOutline = true
        updateAccessibility(false)

        // Reset default state
        reset()
    }

    private fun updateAccessibility(isPopulated: Boolean) {
        val label = if (isPopulated) "Add Photo Button, populated." else "Add Photo Button."
        val hint = if (isPopulated) "Double tap to edit." else "Double tap to activate."
        contentDescription = Strings.localized(label) + " " + Strings.localized(hint)
    }

    fun reset() {
        setImageResource(DrawableRes.addPhotoIcon)
        foreground = null
        // Restores the tint that setImageBitmap removes, so the icon is coloured again.
        imageTintList = imageTint
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        isPreviewImageSet = false
        updateAccessibility(false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth
        // Height scales with the measured width, for example 420 px wide gives 304 px high after
        // truncation.
        setMeasuredDimension(width, (width * 0.72380954f).toInt())
    }

    fun setErrorStatus(value: Boolean) {
        errorStatus = value
        background = if (value) errorBackground else normalBackground
    }

    override fun setImageBitmap(bm: Bitmap) {
        // Crop scaling fills the slot with the photo instead of fitting it inside, as the icon is.
        scaleType = ImageView.ScaleType.CENTER_CROP
        super.setImageBitmap(bm)
        setErrorStatus(false)
        foreground = getForegroundDrawable()
        // Clearing the tint keeps the photo in its own colours.
        imageTintList = null
        isPreviewImageSet = true
        updateAccessibility(true)
    }

    private fun getForegroundDrawable(): Drawable {
        return foregroundLazy.value
    }
}
