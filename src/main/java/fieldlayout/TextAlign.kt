/*
 * Lists the text alignments a field layout can request: left, center or right.
 */
package fieldlayout

/** The text alignment a field layout asks for. */
enum class TextAlign {
    LEFT,
    CENTER,
    RIGHT,
}
