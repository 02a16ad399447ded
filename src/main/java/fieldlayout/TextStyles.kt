/*
 * Holds shared label and button text styles as fixed TypographyStyle instances that views read
 * directly.
 */
package fieldlayout

/** Text styles of labels and buttons. */
object TextStyles {
    @JvmField val regular = TypographyStyle(TypographyStyle.WEIGHT_REGULAR, 16f, 22f)
    @JvmField val secondary = TypographyStyle(TypographyStyle.WEIGHT_REGULAR, 14f, 20f)
    /**
     * Has no line height, so size() returns null and the view keeps its own line spacing.
     */
    @JvmField val button = TypographyStyle(TypographyStyle.WEIGHT_MEDIUM, 16f)
    /** The character counter under a text input. */
    @JvmField val counter = TypographyStyle(TypographyStyle.WEIGHT_REGULAR, 12f, 16f)
}
