/*
 * Lists the horizontal placements against an anchor field, from just left of it to just right of
 * it.
 */
package fieldlayout

/** Horizontal placement against an anchor field: edges lined up, or just beside it (LEFTWARD/RIGHTWARD). */
enum class XAlign {
    LEFTWARD,
    LEFT,
    CENTER,
    RIGHT,
    RIGHTWARD,
}
