/*
 * Shows a survey field as a horizontal row of tappable rating icons: one per configured answer, or
 * five when no answers are given. A tap sets a 1-based rating, calls the listener, announces the
 * rating when the voice assistant is on, and fills every icon up to the tapped one. getFieldValue
 * later turns the rating into the matching answer text. The companion builds the view and inserts
 * it into a screen.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.attachment.ColorUtils
import app.attachment.FormFieldView
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import res.DrawableRes
import fieldlayout.ScreenFieldRenderer
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class RatingSurveyView(context: Context, private val field: FormField): LinearLayout(context), FormFieldView {

    /**
     * 0 means nothing is chosen yet; otherwise the value runs from 1 to the number of icons.
     */
    private var selectedRating:Int = 0
    /**
     * Answer labels come from field_data, in the same order as the icons from left to right.
     */
    private var answers: JSONArray? = null
    var listener:((rating:Int)->Unit)? = null

    init {
        field.view = this
        orientation = HORIZONTAL
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100F, resources.displayMetrics).toInt()
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, resources.displayMetrics).toInt().toFloat()
        val params = LayoutParams(LayoutParams.MATCH_PARENT,height)
        params.setMargins(0, 0, 0, margin.toInt())
        layoutParams = params
        setPadding(margin.toInt(), margin.toInt(), margin.toInt(), margin.toInt())

        // This local click handler shadows the listener property; every icon routes its taps
        // through onRatingClicked.
        val listener:OnClickListener = OnClickListener { this.onRatingClicked(it)}
        // field.data must hold a JSONObject under field_data, or the cast throws while the view is
        // being built.
        val fieldData = field.data["field_data"] as JSONObject
        answers = fieldData.optJSONArray("answers")
        val opts = if (answers != null) answers!!.length() else 5
        for (i in 0 until opts) {
            val view = ImageView(context)
            view.setImageResource(DrawableRes.ICON_UNSELECTED)
            view.setColorFilter(ColorUtils.parseColor(context, "purple"))
            view.setOnClickListener(listener)
            // Zero width with weight 1 makes all icons share the row width equally.
            view.layoutParams = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            view.contentDescription = GardafenSdk.analytics.getLocalizedString("survey_rating_icon", i + 1)
            view.isClickable = true
            addView(view)
        }
    }

    private fun onRatingClicked(v: View) {
        // Tapping the third icon gives rating 3, so icons 0 to 2 switch to the selected image in
        // the loop below.
        selectedRating = indexOfChild(v) + 1
        listener?.invoke(selectedRating)

        announceRating(selectedRating)
        val cnt = childCount
        for (i in 0 until cnt) {
            val view = getChildAt(i) as ImageView
            if (i < selectedRating) {
                view.setImageResource(DrawableRes.ICON_SELECTED)
            } else {
                view.setImageResource(DrawableRes.ICON_UNSELECTED)
            }
        }

    }

    private fun announceRating(rating: Int) {
        if (!GardafenSdk.isVoiceAssistantEnabled()) {
            return
        }
        val message = GardafenSdk.analytics.getLocalizedString("survey_rating_icon", rating);
        announceForAccessibility(GardafenSdk.analytics.getLocalizedString("%s selected.", message));
    }

    fun setRatingListener(listener: (rating:Int)->Unit) {
        this.listener = listener
    }

    companion object RatingSurveyFactory {
        private var typeName = "formSurvey"

        fun show(context:MainActivity2, root:ViewGroup, field: FormField, position:Int):Boolean {
            val view = RatingSurveyView(context, field)
            val handler = ScreenFieldRenderer.Helper
            handler.addFieldView(view, root, position)
            if (root is ConstraintLayout) {
                // Field padding is applied only when the parent is a ConstraintLayout, while the
                // view is inserted into any root.
                handler.applyFieldPadding(context, field)
            }
            return true
        }

        fun getTypeName(): String {
            return typeName
        }
    }

    override fun getField(): FormField = field

    override fun getBottomMargin(): Int {
        return 0
    }

    override fun refresh() {
    }

    override fun reset() {
    }

    override fun getFieldValue(): String {
        // With answers ["Poor","Fair","Good"] and rating 3, this returns "Good". Without answers
        // it returns the number as text, which is "0" before any tap. Answer entries must be
        // Strings for the cast.
        return if (answers != null && selectedRating > 0) answers!!.get(selectedRating - 1) as String else selectedRating.toString()

    }

    override fun setFieldValue(value: Any?) {
    }
}
