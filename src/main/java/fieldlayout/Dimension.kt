/*
 * Parses the size strings of a field layout into a kind and a number.
 */
package fieldlayout

/** A width or height of a field layout: its kind and its value (percent 0-100 or dp). */
class Dimension(
    @JvmField val type: DimensionType,
    @JvmField val value: Float,
) {
    companion object {
        /**
         * Reads "parent", "wrap", "50%" or a number of dp ("40" or "40dp"); null for anything else.
         */
        @JvmStatic
        fun parse(raw: String?): Dimension? {
            // The text is trimmed and lower-cased first, so " 50 % " is PERCENT 50 and "40DP" is
            // DP 40.
            val text = raw?.trim()?.lowercase() ?: return null
            return when {
                text.isEmpty() -> null
                // Parent and wrap carry no number, so their value is 0.
                text == "parent" || text == "match_parent" -> Dimension(DimensionType.PARENT, 0f)
                text == "wrap" || text == "wrap_content" -> Dimension(DimensionType.WRAP, 0f)
                // Numbers are taken as written, with no range check. "%" alone or "abc" gives
                // null.
                text.endsWith("%") -> text.dropLast(1).trim().toFloatOrNull()?.let { Dimension(DimensionType.PERCENT, it) }
                else -> text.removeSuffix("dp").trim().toFloatOrNull()?.let { Dimension(DimensionType.DP, it) }
            }
        }
    }
}
