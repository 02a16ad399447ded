/*
 * Holds the default text styles of the form views as shared constants. The object itself is 16 sp
 * regular text with no line height.
 */
package fieldlayout

/**
 * The SDK's default text style (regular body text) and the named defaults of the form views.
 */
object DefaultTypographyStyle : TypographyStyle(TypographyStyle.WEIGHT_REGULAR, 16f) {
    /** Body text of inputs and pickers. */
    @JvmField val BODY = TypographyStyle(TypographyStyle.WEIGHT_REGULAR, 16f, 24f)
    /**
     * The lower-case names point to the same instances as the capitals; they are not copies.
     */
    @JvmField val body = BODY

    /** Field titles. */
    @JvmField val LABEL = TypographyStyle(TypographyStyle.WEIGHT_MEDIUM, 14f, 20f)
    @JvmField val label = LABEL

    /** Error and helper messages under a field. */
    @JvmField val MESSAGE = TypographyStyle(TypographyStyle.WEIGHT_REGULAR, 12f, 16f)
    @JvmField val caption = MESSAGE

    /** Options of a segmented control. */
    @JvmField val REGULAR = TypographyStyle(TypographyStyle.WEIGHT_REGULAR, 14f)
    /**
     * Same size as REGULAR, so a selected segment differs only in weight.
     */
    @JvmField val SELECTED = TypographyStyle(TypographyStyle.WEIGHT_MEDIUM, 14f)

    /** Used where a layout asks for no typography. */
    @JvmField val fallback = BODY
}
