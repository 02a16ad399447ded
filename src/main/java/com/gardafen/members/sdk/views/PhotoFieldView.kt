package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import app.attachment.TdLog as AppLog
import app.attachment.AppUtils
import app.attachment.AttachmentPicker
import app.attachment.FormFieldView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Photo
import units.toPixels
import fieldlayout.ScreenFieldRenderer
import kotlin.math.roundToInt
import res.DimenRes
import app.util.LayoutApplier

/**
 * Built only in code through its factory, never from XML.
 */
@SuppressLint("ViewConstructor")
internal class PhotoFieldView(context: Context, private val field: FormField) :
    AppCompatImageView(context), FormFieldView {

    /** URI of the photo set by [setPhoto]. */
    private var photoUri: Uri? = null

    /**
     * Path of the photo set by [setPhoto].
     */
    private var photoPath: String? = null

    /**
     * Constructor of photo selection field that creates the view.
     *
     * @param context Application context.
     * @param field The [FormField] associated to this field view.
     */
    init {
        field.view = this
        // Default crop; switched to FIT_CENTER below when an explicit image size is given.
        scaleType = ScaleType.CENTER_CROP

        // Set photo frame image.
        val resId = AppUtils.resourceIdFor(context, field.image)
        // 0 means no frame drawable was found, so the view starts empty.
        if (0 != resId) {
            setImageResource(resId)
        }

        var layoutParams: LinearLayout.LayoutParams
        val imageSize = parseImageSize(field)
        // An explicit size is taken in dp and converted to pixels, e.g. "{100,50}" gives 100 x 50
        // dp.
        if (imageSize != null) {
            val width = imageSize.first
            val height = imageSize.second

            scaleType = ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(
                    width.toPixels().roundToInt(),
                    height.toPixels().roundToInt()
            )
        } else {
            // Width match parent and wrap height.
            layoutParams = LinearLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Use the default margin.
        var margin = resources.getDimensionPixelSize(DimenRes.defaultMargin)

        // No margin for footer fields.
        if (field.isFooter) {
            // Footer fields drop only the default margin; the field's padding is still added.
            margin = 0
        }

        // Field padding becomes outer margins on top of the default margin, plus a fixed extra 10
        // at the top.
        layoutParams.setMargins(
                margin + field.padding.left.toPixels().roundToInt(),
                10.toPixels() + field.padding.top.toPixels().roundToInt(),
                margin + field.padding.right.toPixels().roundToInt(),
                field.padding.bottom.toPixels().roundToInt()
        )

        // Set drawable size.
        setLayoutParams(layoutParams)

        // Apply layout properties for this photo field.
        field.layout?.let { fieldLayout -> LayoutApplier.applyLayout(this, fieldLayout) }

        val accesibility = field.accessibilityLabel
        // An empty label leaves contentDescription unset.
        accesibility?.takeIf { it.isNotEmpty() }?.let { contentDescription = it }
    }

    /** Parse the optional 'image_size' attribute to get the image size. */
    private fun parseImageSize(formField: FormField): Pair<Float, Float>? {
        return formField.action
            ?.data
            ?.optString("image_size")
            ?.takeIf { it.isNotBlank() }
            ?.let {
                try {
                    // Braces are stripped and the text split on commas; fewer than two numbers or
                    // a bad number throws, is logged, and yields null.
                    val (width, height) = it.replace(Regex("[{}]"), "")
                        .split(",")
                        .map { s -> s.toFloat() }
                        .let { list -> list[0] to list[1] }
                    width to height
                } catch (err: Exception) {
                    AppLog.error(this, " error parsing image_size: $it | ${err.message}")
                    null
                }
            }
    }


    /**
     * Sets the height from the layout's aspect ratio, or to the width when none is given.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val measuredWidth = measuredWidth
        // Height follows the measured width: square by default, or width divided by the aspect
        // ratio, e.g. 300 at ratio 1.5 gives 200. An explicit image size keeps its measured height
        // unless an aspect ratio is given.
        var measuredHeight = if (parseImageSize(field) != null) this.measuredHeight else measuredWidth

        field.layout?.aspectRatio?.let { aspectRatio ->
            measuredHeight = (measuredWidth / aspectRatio.toFloat()).roundToInt()
        }

        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /**
     * Add photo to show in frame from an external source.
     *
     * @param photo Photo object retrieved from external source.
     */
    fun setPhoto(photo: Photo) {
        photoUri = photo.uri
        photoPath = photo.pathTo

        // The preview is sized from the measured width, so loading waits for a finished layout
        // when none is done yet.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            PhotoFieldFactory.reloadPhoto(this)
        } else {
            // If not laid out, request load on next layout.
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // Removed at once so the photo loads only on the first layout after it is set.
                    v.removeOnLayoutChangeListener(this)
                    PhotoFieldFactory.reloadPhoto(this@PhotoFieldView)
                }
            })
        }
    }

    /**
     * Loads photo.
     */
    private fun loadPhoto() {
        AttachmentPicker.loadPreview(context,
                measuredWidth, this, photoUri,
                photoPath)
    }

    companion object PhotoFieldFactory {
        /** The field type the renderer draws with this view. */
        const val TYPE = "photoField"

        /**
         * Factory method to create the photo selection field.
         *
         * @param context Application context.
         * @param root Layout container for the field.
         * @param field The [FormField] that define the photo field
         *                 to be created.
         * @param fieldIndex Index of this field.
         */
        fun create(context: Context, root: ViewGroup, field: FormField, fieldIndex: Int): Boolean {
            val view = PhotoFieldView(context, field)

            // Add the photo field to the screen.
            val binder = ScreenFieldRenderer.Helper
            binder.addFieldView(view, root, fieldIndex)
            binder.applyFieldPadding(context, field)
            return true
        }

        private fun reloadPhoto(view: PhotoFieldView) {
            view.loadPhoto()
        }
    }

    /**
     * Unlike the other field views, this one reserves a bottom margin.
     */
    override fun getBottomMargin(): Int = resources.getDimensionPixelSize(DimenRes.bottomMargin)

    override fun getField(): FormField = field

    override fun getFieldValue(): Any? {
        return null
    }

    override fun setFieldValue(value: Any) {
    }

    override fun refresh() {
    }

    override fun reset() {
    }
}
