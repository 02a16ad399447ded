/*
 * Holds the title text styles for call-to-action buttons as fixed TypographyStyle instances.
 */
package fieldlayout

/** Text styles of call-to-action titles. */
object TypographyStyles {
    @JvmField val regular = TypographyStyle(TypographyStyle.WEIGHT_MEDIUM, 16f)
    @JvmField val mediumHeader = TypographyStyle(TypographyStyle.WEIGHT_MEDIUM, 18f, 24f)
}
