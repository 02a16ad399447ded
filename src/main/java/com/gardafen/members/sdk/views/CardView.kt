/*
 * A CardView with a 12 dp corner radius, no elevation and no compatibility padding, so it draws as
 * a flat rounded card.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet

/**
 * A card with rounded corners and no shadow. Its background colour fills the rounded card (it does
 * not replace the card's shape), so chat bubbles can take the bubble colour.
 */
open class CardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : androidx.cardview.widget.CardView(context, attrs, defStyleAttr) {

    init {
        // The radius is stored in pixels, so dp is scaled by screen density: 12 dp at density 3
        // gives 36 px.
        radius = DEFAULT_RADIUS_DP * resources.displayMetrics.density
        cardElevation = 0f
        // Without compat padding, no inset is reserved for a shadow, so content reaches the card's
        // edges.
        useCompatPadding = false
        preventCornerOverlap = true
    }

    override fun setBackgroundColor(color: Int) {
        setCardBackgroundColor(color)
    }

    companion object {
        private const val DEFAULT_RADIUS_DP = 12f
    }
}
