/*
 * Lists the three vertical placements a field can take within its parent, top to bottom.
 */
package fieldlayout

/** Where a field sits along the height of its parent. */
enum class VerticalAlign {
    TOP,
    CENTER,
    BOTTOM,
}
