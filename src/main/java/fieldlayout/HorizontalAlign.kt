/*
 * Lists the three horizontal placements a field can take within its parent, left to right.
 */
package fieldlayout

/** Where a field sits across its parent. */
enum class HorizontalAlign {
    LEFT,
    CENTER,
    RIGHT,
}
