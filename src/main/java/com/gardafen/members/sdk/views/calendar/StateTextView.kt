/*
 * Provides a centred body-styled text view whose rounded background is a `StateDrawable` with a
 * separate stroke and fill style per view state. The drawable reports each state animation step to
 * `updateTextColorToState`, which moves the text colour toward that state's colour. Subclasses can
 * override that method to change the text colours.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils
import app.attachment.StateDrawable
import app.util.ViewStyler
import display.DensityUtils
import fieldlayout.DefaultTypographyStyle

/**
 * Converted to pixels with `DensityUtils` when the styles are built.
 */
private const val CORNER_RADIUS_DP = 4f
private const val STROKE_WIDTH_DP = 1f

open class StateTextView(context: Context, attrs: AttributeSet? = null)
    : AppCompatTextView(context, attrs) {

    init {
        ViewStyler.applyStyle(this, DefaultTypographyStyle.BODY)

        gravity = Gravity.CENTER

        applyStateBackground()
    }

    private fun buildColorStates(): StateDrawable {

        // Colours are ARGB ints; each state copies this base style and changes only the named
        // fields, and only the selected style changes the fill.
        val base = StateDrawable.Style(fillColor = -1,
                strokeColor = -1709848,
                cornerRadius = DensityUtils.dpToPx(CORNER_RADIUS_DP),
                strokeWidth = DensityUtils.dpToPx(STROKE_WIDTH_DP))

        val pressed = base.copy(strokeColor = -16752388)
        val invalid = base.copy(strokeColor = -3591910)
        val selected = base.copy(fillColor = -1903617, strokeColor = -16752388)
        val disabled = base.copy(strokeColor = -1052175)

        return StateDrawable().apply {
            setStyle(StateDrawable.ViewState.DEFAULT, base)
            setStyle(StateDrawable.ViewState.PRESSED, pressed)
            setStyle(StateDrawable.ViewState.ERROR, invalid)
            setStyle(StateDrawable.ViewState.DISABLED, disabled)
            setStyle(StateDrawable.ViewState.SELECTED, selected)
        }

    }

    private fun applyStateBackground() {

        val backgroundDrawable = buildColorStates()

        // register to receive onStateChanged events
        backgroundDrawable.setOnStateAnimateListener(::updateTextColorToState)

        background = backgroundDrawable
    }

    protected open fun updateTextColorToState(state: StateDrawable.ViewState, transitionCompleteFactor: Float) {

        // Blends from the colour now shown toward the state's colour: factor 0 keeps the current
        // colour and 1 reaches the target. Once the two match, nothing is set.
        val fromColor = currentTextColor
        val toColor = when(state) {
            StateDrawable.ViewState.SELECTED, StateDrawable.ViewState.PRESSED -> -16752388
            StateDrawable.ViewState.DISABLED -> -5131341
            else -> -11118761
        }

        if(fromColor != toColor) {
            val newTextColor = ColorUtils.blendARGB(fromColor, toColor, transitionCompleteFactor)
            setTextColor(newTextColor)
        }
    }
}
