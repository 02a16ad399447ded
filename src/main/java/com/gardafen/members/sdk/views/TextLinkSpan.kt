/*
 * Clickable text span drawn underlined in the FontProvider typeface, coloured by a pressed flag
 * that callers toggle.
 */
package com.gardafen.members.sdk.views

import android.text.TextPaint
import android.text.style.ClickableSpan
import fieldlayout.FontProvider

abstract class TextLinkSpan(private val normalColor: Int = -0xff9f04) : ClickableSpan() {
    private val pressedColor = -0xdac523
    private var pressed = false

    override fun updateDrawState(tp: TextPaint) {
        super.updateDrawState(tp)
        tp.color = if (pressed) pressedColor else normalColor
        tp.isUnderlineText = true
        tp.typeface = FontProvider.getInstance().getTypeface()
    }

    /**
     * Only stores the flag; the colour changes on the next updateDrawState.
     */
    fun setPressed(press: Boolean) {
        pressed = press
    }
}
