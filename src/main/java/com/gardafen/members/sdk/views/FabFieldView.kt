/*
 * Builds a floating action button for a form screen from a FormField. show() fills the field from
 * its FAB_FIELD JSON when present, creates the view, appends it to the holder and wires clicks to
 * the field's action. Construction adds a hidden ProgressSpinner and a visible ImageView, both
 * centred. It then sizes the button and pins it to the bottom-end corner using the margins map
 * that parseField stores in field.data. Through StateListener the caller switches between spinner
 * and image with cross-fades and spoken announcements, and through AnimatableField it slides the
 * button vertically. The view starts fully transparent, so a caller must run fadeIn() to reveal
 * it.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.attachment.ActionParser
import app.attachment.AppUtils
import app.attachment.DimensionUtils
import app.attachment.StateListener
import attachment.TranslationAnimator
import com.gardafen.members.sdk.Localizer
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.screens.ScreenActions
import fieldlayout.ScreenFieldRenderer
import res.DimenRes
import res.DrawableRes
import java.math.BigDecimal
import java.util.Locale
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class FabFieldView(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int, private val field: FormField) :
    FrameLayout(ctx, attrs, defStyleAttr), StateListener, TranslationAnimator.AnimatableField {

    constructor(ctx: Context, field: FormField) : this(ctx, null, 0, field)

    /**
     * Property initializers run before the init block, so both children are added, spinner first
     * and image on top, before margins and accessibility are applied.
     */
    private val spinner =  this.addSpinner(ProgressSpinner(ctx))
    private val imageView: ImageView = this.addImageView(ImageView(ctx))

    /**
     * applyMargins replaces this view's layout params; field.view then links the field back to
     * this button.
     */
    init {
        applyMargins()
        field.view = this

        setup()
    }

    override fun showSpinner() {
        showSpinnerState()
    }

    override fun showImage() {
        showImageState()
    }

    fun setImage(resId: Int) {
        imageView.setImageResource(resId)
    }

    /**
     * Shows the loading spinner in place of the image
     */
    private fun showSpinnerState() {
        imageView.visibility = View.GONE
        // Starting the spinner at alpha 0 and then making it visible lets fadeIn animate it from
        // transparent to opaque.
        spinner.alpha = 0f
        spinner.visibility = View.VISIBLE
        fadeIn(spinner)
        fadeOut(imageView)
        announceForAccessibility(Localizer.localize("Loading"))
    }

    /**
     * Shows the image in place of the loading spinner
     */
    private fun showImageState() {
        spinner.visibility = View.GONE
        imageView.alpha = 0f
        imageView.visibility = View.VISIBLE
        fadeIn(imageView)
        fadeOut(spinner)
        announceForAccessibility(Localizer.localize("Stop loading"))
    }

    private fun setup() {
        setAccessibilityLabel()
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    private fun addImageView(imageView: ImageView): ImageView {
        addView(imageView)
        // The image gets the full fabSize square, the same size applyMargins gives the whole
        // button, so it fills the button.
        val margins = this.context.resources.getDimension(DimenRes.fabSize).toInt()
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.height = margins
        params.width = margins
        params.gravity = Gravity.CENTER
        imageView.layoutParams = params
        imageView.visibility = View.VISIBLE
        val imageResId = AppUtils.getImageResourceId(imageView.context, field.image)
        // A resource id of 0 means no drawable matched field.image, so the default FAB image is
        // used.
        if (imageResId != 0) {
            imageView.setImageResource(imageResId)
        } else {
            imageView.setImageResource(DrawableRes.fabDefaultImage)
        }
        return imageView
    }

    private fun addSpinner(spinner: ProgressSpinner): ProgressSpinner {
        addView(spinner)
        val margins = this.context.resources.getDimension(DimenRes.fabSpinnerSize).toInt()
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.height = margins
        params.width = margins
        params.gravity = Gravity.CENTER
        spinner.layoutParams = params
        // The spinner starts hidden until showSpinnerState reveals it.
        spinner.visibility = View.GONE
        return spinner
    }

    private fun setAccessibilityLabel() {
        // A given label is uppercased in the device locale, e.g. "add item" becomes "ADD ITEM";
        // without one the localized generic label is used.
        contentDescription = field.accessibilityLabel?.uppercase(Locale.getDefault()) ?: Localizer.localize("Floating action button")
    }

    private fun applyMargins() {
        val margins = this.context.resources.getDimension(DimenRes.fabSize).toInt()
        val defaultMargins = this.context.resources.getDimension(DimenRes.fabMargin).toInt()
        // Reads the margins map that parseField stores; its right and bottom values are in dp.
        val fieldMargins = field.data?.get("margins") as Map<String, Float>

        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.height = margins
        params.width = margins

        val right = fieldMargins["right"]
        val bottom = fieldMargins["bottom"]

        // Each side falls back to the fabMargin dimension when its value is null, e.g. a right of
        // 16 dp is converted to pixels by dpToPx while a missing bottom uses fabMargin.
        params.setMarginEnd(right?.let { DimensionUtils.dpToPx(this.context, it) } ?: defaultMargins)
        params.bottomMargin = bottom?.let { DimensionUtils.dpToPx(this.context, it) } ?: defaultMargins
        params.gravity = Gravity.BOTTOM or Gravity.END
        this.layoutParams = params
    }

    override fun animateTranslationY(desiredY: Float, duration: Long?) {
        val animator = this.animate().translationY(desiredY)

        // A null duration keeps the animator's current default duration.
        if (duration != null) {
            animator.duration = duration
        }

        animator.start()
    }

    private fun fadeIn(view: View) {
        view.animate().alpha(1.0F).start()
    }

    private fun fadeOut(view: View) {
        view.animate().alpha(0.0F).start()
    }

    fun fadeIn() {
        fadeIn(this)
    }

    fun fadeOut() {
        fadeOut(this)
    }

    companion object {
        /**
         * Returns true once the view has been added.
         */
        fun show(activity: MainActivity, holder: ViewGroup, field: FormField, listener: ScreenActions): Boolean {

            val fabData = field.data?.get("FAB_FIELD") as? JSONObject

            if (fabData != null) {
                parseField(field, fabData)
            }
            val view = FabFieldView(activity, field)

            // Passing holder.childCount as the index appends the button after every existing
            // child, so it is drawn above them.
            ScreenFieldRenderer.addFieldView(view, holder, holder.childCount)

            view.setOnClickListener {
                // Clicks do nothing when the field has no action; otherwise the activity is
                // prepared before the listener handles the action.
                if (field.action != null) {
                    activity.prepareForAction()
                    listener.onFieldAction(field.action!!, field)
                }
            }
            // The button starts invisible, and fadeIn() reveals it.
            view.alpha = 0f
            return true
        }

        private fun parseField(field: FormField, json: JSONObject): FormField {
            // name and image both become empty strings when their keys are absent.
            field.name = json.optString("name", "")
            field.image = json.optString("image")
            // A missing action object passes null to ActionParser.parse.
            field.action = ActionParser.parse(json.optJSONObject("action"))
            val accessibilityJson = json.optJSONObject("accessibility")

            field.accessibilityLabel = accessibilityJson?.optString("label")

            val data = json.optJSONObject("data")
            val marginJson = data?.optJSONObject("margins")
            // When margins are present but a key is missing, optDouble gives NaN and
            // that side is left null.
            val right = marginJson?.optDouble("right")?.takeUnless { it.isNaN() }?.let { BigDecimal.valueOf(it).toFloat() }
            val bottom = marginJson?.optDouble("bottom")?.takeUnless { it.isNaN() }?.let { BigDecimal.valueOf(it).toFloat() }
            // A margins map is written even when data or margins is absent, so applyMargins finds
            // the key, and null sides fall back to defaults.
            field.data["margins"] = mapOf("right" to right, "bottom" to bottom)
            return field
        }
    }
}
