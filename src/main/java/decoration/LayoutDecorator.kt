package decoration

import com.gardafen.members.sdk.data.FieldLayout

/** A view that draws the background, border and corners a field layout asks for. */
interface LayoutDecorator {
    /** Applies [layout]; with [override] (or animated) set, values already applied are replaced. */
    fun applyLayout(layout: FieldLayout, override: Boolean = false)
}
