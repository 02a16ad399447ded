/*
 * Null-safe text conversion, and the initials of a name.
 */
package app.util

import java.util.Locale

/*
 * Text helpers.
 */

/** The text of the value; an empty string for null. */
fun Any?.toStringOrEmpty(): String = this?.toString() ?: ""

/** The text of the value; an empty string for null (the same as [toStringOrEmpty] on it). */
@JvmName("toStringOrEmptyOf")
fun toStringOrEmpty(value: Any?): String = value.toStringOrEmpty()

/**
 * The initials of a name, as an avatar shows them: the first letters of its first and last words,
 * upper case ("Jane van Doe" gives "JD", "Jane" gives "J"); empty for a blank name.
 */
fun String?.initials(): String {
    // Splits on runs of whitespace, so middle words are ignored: "Jane van Doe" uses only "Jane"
    // and "Doe".
    val words = this.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return ""
    val letters = if (words.size == 1) words[0].take(1) else words.first().take(1) + words.last().take(1)
    // The default locale decides the case mapping, so in a Turkish locale "i" becomes "İ".
    return letters.uppercase(Locale.getDefault())
}
