/*
 * Lists the vertical placements against an anchor field, from just above it to just below it.
 */
package fieldlayout

/** Vertical placement against an anchor field: edges or baselines lined up, or just above/below it. */
enum class YAlign {
    ABOVE,
    TOP,
    CENTER,
    BASELINE,
    BOTTOM,
    BELOW,
}
