package util

import android.content.Context
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.TextViewCompat
import app.attachment.AppUtils
import app.util.ViewStyler
import app.util.applyFlowVisibility
import display.DensityUtils
import fieldlayout.TypographyStyle

/*
 * View helpers of the field views: fonts, constraint changes, the keyboard and drawables by name.
 */

/** The face and size of the typography style on the text, and its line height when it has one. */
fun TextView.applyFont(style: TypographyStyle) {
    ViewStyler.applyTypography(this, style)
    style.size()?.let { TextViewCompat.setLineHeight(this, Math.round(DensityUtils.dpToPx(it))) }
}

/**
 * After the set was applied to the layout: its helpers (a Flow) are shown or hidden with the views
 * they reference (see app.util.applyFlowVisibility) and the layout is measured again.
 */
fun ConstraintSet.applyLayoutChanges(layout: ConstraintLayout) {
    applyFlowVisibility(layout)
    layout.requestLayout()
}

/** Hides the soft keyboard from the focused view of the activity (or context). */
fun hideKeyboard(context: Context?) {
    if (context != null) {
        AppUtils.hideKeyboard(context)
    }
}

/** The id of the app's drawable of that name; 0 when there is none. */
fun getDrawableIdByName(context: Context, name: String?): Int = AppUtils.getDrawableId(context, name)
