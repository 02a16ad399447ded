/*
 * Shows an image field whose image name can be swapped at run time. The name starts as the field's
 * image, setFieldValue replaces it, reset restores it, and every change goes through load. When
 * the field has neither an accessibility label nor a title, the image is hidden from accessibility
 * services.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import app.attachment.FormFieldView
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer
import images.ImageLoader

/**
 * An image in a form: the field's image, a drawable of the app by that name or else a url, shown
 * across the form's width at its own aspect ratio. The field's accessibility label describes it;
 * a tap runs the field's action.
 */
@SuppressLint("ViewConstructor")
class FormImageView(context: Context, private val field: FormField) : AppCompatImageView(context), FormFieldView {

    /**
     * This is the current image name, and getFieldValue returns it; when it is null or empty, load
     * does not call the loader.
     */
    private var imageName: String? = field.image

    init {
        field.view = this
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        adjustViewBounds = true
        scaleType = ScaleType.FIT_CENTER
        contentDescription = field.accessibilityLabel ?: field.title
        if (field.accessibilityLabel.isNullOrEmpty() && field.title.isNullOrEmpty()) {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        load()
        setOnClickListener { field.clickActionListener?.onClick(field) }
        // Set after the listener, because setOnClickListener makes a view clickable; this line
        // leaves it clickable only when the field has an action.
        isClickable = field.action != null
    }

    private fun load() {
        val name = imageName
        if (!name.isNullOrEmpty()) {
            // The last argument is false for fields carrying TDFieldOptionIsPublicUrl and true for
            // all others.
            ImageLoader.loadImage(context, name, this, null, !field.hasOption("TDFieldOptionIsPublicUrl"))
        }
    }

    override fun getFieldValue(): Any? = imageName

    override fun getField(): FormField = field

    override fun refresh() = load()

    override fun reset() {
        imageName = field.image
        load()
    }

    override fun setFieldValue(value: Any?) {
        imageName = value?.toString()
        load()
    }

    override fun getBottomMargin() = 0

    companion object {
        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            return ScreenFieldRenderer.Helper.addToParentPadded(context, root, index, FormImageView(context, field), field)
        }
    }
}
