/*
 * Static wrappers over Kotlin text functions for Java callers, plus a parse of numeric text.
 */
package app.text

/** Null-safe text helpers. */
object StringUtils {

    /** Null, empty or only whitespace. */
    @JvmStatic
    fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()

    /** Whether the text holds the part; false for a null text. */
    @JvmStatic
    fun contains(text: CharSequence?, part: CharSequence): Boolean = text?.contains(part) == true

    /** The text with every occurrence of oldValue replaced by newValue. */
    @JvmStatic
    fun replace(text: String, oldValue: String, newValue: String, ignoreCase: Boolean): String =
        text.replace(oldValue, newValue, ignoreCase)

    /** The text without the suffix, when it ends with it. */
    @JvmStatic
    fun removeSuffix(text: String, suffix: String): String = text.removeSuffix(suffix)

    /** The number written in the text (an integer or a decimal), or null when it is not one. */
    @JvmStatic
    fun toNumber(text: String?): Number? {
        // Surrounding whitespace is dropped, so " 42 " parses; null and blank text give null.
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // Long is tried first, so whole numbers keep an integer type: "42" gives 42L and "4.5"
        // gives 4.5. A whole number too large for Long falls through to Double.
        return trimmed.toLongOrNull() ?: trimmed.toDoubleOrNull()
    }
}
