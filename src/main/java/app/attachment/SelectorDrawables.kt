/*
 * Builds tab-style state drawables. A thin bottom bar in the primary color marks the selected
 * state, a rounded fill in the secondary color marks focus, and the two stacked mark a tab that is
 * both selected and focused. A matching text color list is built from fixed colors.
 */
package app.attachment

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import display.DensityUtils

fun createSelectorDrawable(
    primaryColor: Int,
    secondaryColor: Int
): Drawable {
    val barShape = createBottomBarDrawable(primaryColor)
    val roundedShape = createRoundDrawable(secondaryColor)

    // The rounded shape comes first in the array so it is drawn underneath, with the bar over its
    // bottom edge.
    val selected = LayerDrawable(arrayOf(roundedShape, barShape))

    // StateListDrawable uses the first entry whose states all match, so the combined entry must
    // come before the single ones; a state matching none of them gets no drawable.
    return StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_selected, android.R.attr.state_focused), selected)
        addState(intArrayOf(android.R.attr.state_selected), barShape)
        addState(intArrayOf(android.R.attr.state_focused), roundedShape)
    }
}


fun createColorStateList(): ColorStateList {
    val states = arrayOf(
        intArrayOf(android.R.attr.state_selected),
        intArrayOf(android.R.attr.state_focused),
        intArrayOf()
    )
    // The colors pair with the state rows in order: selected, then focused, then the empty
    // catch-all row.
    val colors = intArrayOf(0xFF181919.toInt(), 0xFF0060FC.toInt(), 0xFF565757.toInt())
    return ColorStateList(states, colors)
}

private fun createRoundDrawable(color: Int) : Drawable {
    val shape = GradientDrawable()
    shape.setColor(color)
    shape.cornerRadius = DensityUtils.dpToPx(4f).toFloat()
    return shape
}

private fun createBottomBarDrawable(color: Int): Drawable {
    val shape = GradientDrawable()
    shape.setColor(color)
    val barShape = LayerDrawable(arrayOf(shape)).apply {
        val borderMargin = DensityUtils.dpToPx(4)
        // A 4 dp layer height with bottom gravity shrinks the fill to a strip along the bottom
        // edge; setLayerHeight and setLayerGravity need API 23.
        setLayerHeight(0, borderMargin)
        setLayerGravity(0, Gravity.BOTTOM)
    }
    return barShape
}
