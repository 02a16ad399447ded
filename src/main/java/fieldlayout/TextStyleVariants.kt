package fieldlayout

/** Variants of the label text style. */
object TextStyleVariants {
    /** The alternate (lighter, smaller) label style. */
    @JvmField val alternate = TypographyStyle(TypographyStyle.WEIGHT_LIGHT, 14f, 20f)
}
