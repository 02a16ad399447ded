/*
 * Shows a form field's image, loaded from an http(s) address or a drawable resource named by the
 * field. It styles the image from option params, measured text size, color and accessibility
 * label. Construction binds the view to the field, wires clicks, applies inner padding and then
 * the image layout. Later, handleProperty can swap the image or tint, and onDraw can mirror it.
 * The field holds no value, so the value methods do nothing.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.attachment.AppUtils
import app.attachment.ColorUtils
import app.attachment.FormFieldView
import chat.ChatProperty
import chat.ChatProperty.PropertyType
import com.gardafen.members.sdk.GardafenSdk as SdkSettings
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer
import holder.FieldHolder
import images.ImageLoader
import kotlin.math.roundToInt
import res.DimenRes
import app.screen.BaseScreen
import app.util.ActionHelper
import app.util.LayoutApplier

@SuppressLint("AppCompatCustomView", "ViewConstructor")
internal class ImageFieldView(
        context: Context,
        private val field: FormField,
        private val controller: BaseScreen
) : ImageView(context), FormFieldView, FieldHolder {

    init {
        field.view = this

        // A tap handler is attached only when the field has an action or ActionHelper finds a
        // listener for it. Otherwise setOnClickListener is never called. Taps go to
        // field.clickActionListener.
        if (field.action != null || ActionHelper.getActionListener(field) != null) {
            setOnClickListener { view -> handleClick(view) }
        }

        field.layout?.innerPadding?.let { padding ->
            LayoutApplier.applyPadding(this, padding)
        }

        applyImageLayout()
    }

    private fun applyImageLayout() {
        // If the name is neither an http(s) address nor a known resource, the scale type, layout
        // params, accessibility and tint are all skipped.
        if (!loadImage(field.image)) {
            return
        }

        // Left wins when both options are present. Edge-to-edge, checked next, overrides either.
        if (field.params.contains("TDFieldOptionLeft")) {
            scaleType = ScaleType.FIT_START
        } else if (field.params.contains("TDFieldOptionRight")) {
            scaleType = ScaleType.FIT_END
        }

        // For edgeToEdge we want to stretch the image to fill the view's bounds completely,
        // ignoring its intrinsic aspect ratio.
        val hasEdgeToEdge = field.params.contains("TDFieldOptionEdgeToEdge")
        // Edge-to-edge sets the side margins to 0. Other images get the defaultMargin dimension on
        // the left and right.
        val defaultMargin = when {
            hasEdgeToEdge -> {
                scaleType = ScaleType.FIT_XY
                adjustViewBounds = true
                0
            }
            else -> {
                context.resources.getDimensionPixelSize(DimenRes.defaultMargin)
            }
        }

        // Determine image size
        var width = FrameLayout.LayoutParams.MATCH_PARENT
        var height = FrameLayout.LayoutParams.WRAP_CONTENT
        // When the text is present and measurable, it sets a fixed size. For example, a measured
        // rect of 2 by 1 with defaultFontSize 16 gives 32 by 16. Otherwise the image fills the
        // width and wraps its height.
        if (field.text.isNotEmpty()) {
            val r = AppUtils.measureText(field.text)
            if (r != null) {
                width = (r.width() * SdkSettings.defaultFontSize).roundToInt()
                height = (r.height() * SdkSettings.defaultFontSize).roundToInt()
            }
        }

        val lp = LinearLayout.LayoutParams(width, height).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            leftMargin = defaultMargin
            rightMargin = defaultMargin
        }
        layoutParams = lp

        // This runs only while the SDK is not in the foreground. A label exposes the image to
        // accessibility services; without a label, the image is hidden from them.
        if (!SdkSettings.isInForeground) {
            field.accessibilityLabel?.let {
                contentDescription = it
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            } ?: run {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }

        if (field.color.isNotEmpty()) {
            setColorFilter(ColorUtils.colorFrom(context, field.color))
        }
    }

    /**
     * Load image from a URL or from a drawable resource.
     *
     * @param name URL or name of the resource.
     */
    private fun loadImage(name: String?): Boolean {
        // A URL returns true once it is handed to ImageLoader, whatever the outcome. Only a
        // resource name that resolves to id 0 returns false.
        val isHttp = URLUtil.isHttpUrl(name)
        if (isHttp || URLUtil.isHttpsUrl(name)) {
            openUrl(name ?: "")
        } else {
            // Load drawable from resource.
            val i = AppUtils.resourceIdFor(context, name)
            if (0 == i){
                return false
            }
            setImageResource(i)
        }

        return true
    }

    /**
     * Apply property to be changed for this field.
     *
     * @param property The [ChatProperty] to apply to this field.
     * @return True if the property matches a valid property of this field.
     */
    override fun handleProperty(property: ChatProperty): Boolean {
        var processed = true
        when (property.type) {
            // The result of loadImage is ignored, so an unknown image still counts as processed. A
            // blank tint value also counts as processed but leaves the filter unchanged.
            PropertyType.IMAGE -> loadImage(property.value)
            PropertyType.TINT_COLOR -> property.value?.takeUnless(String::isNullOrBlank)?.let { value ->
                setColorFilter(ColorUtils.colorFrom(context, value))
            }
            else -> processed = false
        }
        return processed
    }

    override fun onDraw(canvas: Canvas) {
        val hasHorizontalFlip = field.params?.contains("TDFieldOptionImageFlipHorizontally") == true
        // The canvas is mirrored around the vertical centre line before drawing. For example, with
        // width 200 the pivot is at x 100, so x 0 is drawn at 200.
        if (hasHorizontalFlip) {
            canvas.scale(-1f, 1f, width / 2f, height / 2f)
        }

        super.onDraw(canvas)
    }

    companion object ImageFieldFactory {
        /**
         * Always returns true once the view is added at fieldIndex and padded.
         */
        fun create(context: Context, root: ViewGroup, field: FormField, fieldIndex: Int, controller: BaseScreen): Boolean {
            // Create image view or load view from external source.
            val view = ImageFieldView(context, field, controller)

            val binder = ScreenFieldRenderer.Helper
            binder.addFieldView(view, root, fieldIndex)
            binder.applyFieldPadding(context, field)
            return true
        }
    }

    private fun handleClick(v: View) {
        field.clickActionListener?.onClick(field)
    }

    private fun openUrl(url: String) {
        val activity = controller.mainAct
        ImageLoader.load(activity, url, this, null, false)
    }

    override fun getBottomMargin(): Int = 0

    override fun getField(): FormField = field

    override fun refresh() {
    }

    override fun getFieldValue(): Nothing? {
        return null
    }

    override fun setFieldValue(value: Any?) {
    }

    override fun reset() {
    }
}
