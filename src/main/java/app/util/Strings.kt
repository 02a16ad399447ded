/*
 * Resolves the app's translated strings and formats form input as it is typed. Every localize
 * alias ends in localize, which uses the SDK's analytics helper when there is one. Otherwise it
 * takes a local override, or the key itself, as the format. Each input formatter strips the text
 * to digits, then rebuilds it with separators. It returns null to refuse an edit with too many
 * digits or an out-of-range part.
 */
package app.util

import android.content.Context
import app.attachment.CreditCardDetector.CardType
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import java.util.Locale

/**
 * Text helpers of the views: the app's translated strings (through the server's translations,
 * see SdkHelperBase.getLocalizedString), colour values by text, and the as-you-type formats of
 * form fields (phone, zip, date of birth, month, year, card number and expiry).
 */
object Strings {

    /** The translation of the key, formatted with the arguments. */
    @JvmStatic
    fun localize(key: String, vararg args: Any?): String {
        val helper = GardafenSdk.analytics
        if (helper != null) {
            return helper.getLocalizedString(key, *args)
        }
        // Without an override the key itself is the format: "%s is not valid" with "Email" gives
        // "Email is not valid".
        val pattern = GardafenSdk.stringOverrides[key] ?: key
        return try {
            if (args.isEmpty()) pattern else String.format(Locale.getDefault(), pattern, *args)
        } catch (e: Exception) {
            pattern
        }
    }

    @JvmStatic
    fun translate(key: String, vararg args: Any?): String = localize(key, *args)

    @JvmStatic
    fun localized(key: String, vararg args: Any?): String = localize(key, *args)

    @JvmStatic
    fun localizedString(key: String, vararg args: Any?): String = localize(key, *args)

    @JvmStatic
    fun localizeFormatted(format: String, vararg args: Any?): String = localize(format, *args)

    /** A text read out by screen readers. */
    @JvmStatic
    fun localizedDescription(key: String, vararg args: Any?): String = localize(key, *args)

    @JvmStatic
    fun text(key: String, vararg args: Any?): String = localize(key, *args)

    @JvmStatic
    fun format(format: String, vararg args: Any?): String = localize(format, *args)

    /**
     * A colour given as "#RRGGBB" / "#AARRGGBB", an Android colour name ("red") or the name of a
     * colour resource of the app; null when the value is empty or names no colour.
     */
    @JvmStatic
    fun parseColor(value: String?, context: Context?): Int? = app.attachment.ColorUtils.colorOrNull(context, value)

    private fun digitsOf(text: String?): String = text.orEmpty().filter { it.isDigit() }

    /** "(555) 123-4567" as the digits come in; null (input refused) past ten digits. */
    @JvmStatic
    fun formatPhoneNumber(text: String?, field: FormField?): String? {
        val d = digitsOf(text)
        if (d.length > 10) return null
        return when {
            d.isEmpty() -> ""
            // Three digits stay open as "(555", unless the text already ends with ")", in which
            // case "(555)" is kept.
            d.length <= 3 -> if (d.length == 3 && text.orEmpty().endsWith(")")) "($d)" else "($d"
            // With four to six digits, "5551" gives "(555) 1". With ten digits, "5551234567" gives
            // "(555) 123-4567".
            d.length <= 6 -> "(${d.substring(0, 3)}) ${d.substring(3)}"
            else -> "(${d.substring(0, 3)}) ${d.substring(3, 6)}-${d.substring(6)}"
        }
    }

    /** Five digits, or "12345-6789"; null past nine digits. */
    @JvmStatic
    fun formatZipCode(text: String?): String? {
        val d = digitsOf(text)
        if (d.length > 9) return null
        // A sixth digit starts the extension, so "123456" gives "12345-6".
        return if (d.length > 5) "${d.substring(0, 5)}-${d.substring(5)}" else d
    }

    /** A month of one or two digits (a lone digit may still grow), two digits 01 to 12; null otherwise. */
    @JvmStatic
    fun formatMonth(text: String?): String? {
        val d = digitsOf(text)
        // Any non-digit makes the two lengths differ and refuses the edit, so "1/" gives null. An
        // empty text gives "".
        if (d.length != text.orEmpty().length || d.length > 2) return null
        // "0" and "1" pass because they may still grow, while "00" and "13" are refused.
        if (d.length == 2 && d.toInt() !in 1..12) return null
        return d
    }

    /** Up to four digits; null otherwise. */
    @JvmStatic
    fun formatYear(text: String?): String? {
        val d = digitsOf(text)
        return if (d.length != text.orEmpty().length || d.length > 4) null else d
    }

    /** "MM/YY" as the digits come in; null past four digits or for a month above 12. */
    @JvmStatic
    fun formatCreditCardExpiry(text: String?): String? {
        // Non-digits are dropped here rather than refused, so the slash this method adds is read
        // back without harm: "12/3" gives "12/3".
        val d = digitsOf(text)
        if (d.length > 4) return null
        // The month is checked once two digits exist: "13" and "00" are refused, while "0" passes.
        if (d.length >= 2 && d.substring(0, 2).toInt() !in 1..12) return null
        return if (d.length > 2) "${d.substring(0, 2)}/${d.substring(2)}" else d
    }

    /**
     * "MM/DD/YYYY" as the digits come in. start and count are the edit's place (count 0 is a
     * deletion, which is kept without adding separators); null past eight digits.
     */
    @JvmStatic
    fun formatDateOfBirth(text: String?, start: Int, count: Int, field: FormField?): String? {
        val d = digitsOf(text)
        if (d.length > 8) return null
        // A deletion returns the text as typed, so a separator the user removes is not put back.
        // The text must still hold no more than eight digits.
        if (count == 0) return text.orEmpty()
        // A slash goes before the third and fifth digits, and after a complete month or day. So
        // "0101" gives "01/01/", and "01011990" gives "01/01/1990".
        return buildString {
            d.forEachIndexed { i, c ->
                if (i == 2 || i == 4) append('/')
                append(c)
            }
            if (d.length == 2 || d.length == 4) append('/')
        }
    }

    /**
     * The card number in its brand's groups: American Express 4-6-5 (15 digits), others groups
     * of four (16 digits); extra digits are dropped.
     */
    @JvmStatic
    fun formatCardNumber(text: String?, cardType: CardType?): String {
        val d = digitsOf(text)
        // Amex numbers are grouped 4-6-5, so "378282246310005" gives "3782 822463 10005". Other
        // types, including a null type, get four groups of four.
        val groups = if (cardType == CardType.AMEX) intArrayOf(4, 6, 5) else intArrayOf(4, 4, 4, 4)
        val out = StringBuilder()
        var index = 0
        for (size in groups) {
            // The loop ends with the groups, so digits past 15 or 16 are dropped. A partial number
            // keeps its short last group, so "41111" gives "4111 1".
            if (index >= d.length) break
            if (out.isNotEmpty()) out.append(' ')
            val end = minOf(index + size, d.length)
            out.append(d, index, end)
            index = end
        }
        return out.toString()
    }
}
