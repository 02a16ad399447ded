/*
 * Shows a character count as text, formatted by which of minLength and maxLength are given, with
 * fixed counter typography and text color.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import app.util.ViewStyler
import fieldlayout.TextStyles

class CharacterCounterView(
    context: Context, private val minLength: Int?, private val maxLength: Int?
) : AppCompatTextView(context) {

    init {
        updateCounter()
        resetStyle()
    }

    fun resetStyle() {
        ViewStyler.applyTypography(this, TextStyles.counter)
        setTextColor(0xFF565757.toInt())
    }

    @SuppressLint("SetTextI18n")
    fun updateCounter(count: Int = 0) {
        // With count 3: max 10 alone gives "3/10", min 5 alone gives "3/5 min", both give "3
        // characters (5 min | 10 max)", and neither gives empty text.
        val s =
            if (minLength == null && maxLength != null)
                "$count/$maxLength"
            else if (maxLength == null && minLength != null)
                "$count/$minLength min"
            else if (minLength != null && maxLength != null)
                "$count characters ($minLength min | $maxLength max)"
            else ""

        this.text = s
    }
}
