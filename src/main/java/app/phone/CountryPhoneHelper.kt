/*
 * Both public methods rest on dialDigits, which returns the bare digits of a dialing code or null.
 * getCountryCode wraps those digits as an input prefix with a trailing space, and displayText as a
 * label without it, falling back to the option's text or name.
 */
package app.phone

import com.gardafen.members.sdk.data.FieldOption

/**
 * Reads the dialing prefix of a country option of a phone field. The prefix comes from the
 * option's data ("dial_code", "phone_code" or "calling_code"), else from a "+<digits>" in its
 * text, e.g. "United States (+1)"; an option without one has the empty prefix.
 */
class CountryPhoneHelper {

    /** The prefix the phone input starts with, e.g. "+1 "; empty when the option names none. */
    fun getCountryCode(option: FieldOption): String {
        val digits = dialDigits(option) ?: return ""
        return "+$digits "
    }

    /** The dropdown label of the option: its prefix, or its text when it has none. */
    fun displayText(option: FieldOption): String {
        val digits = dialDigits(option) ?: return option.text ?: option.name ?: ""
        return "+$digits"
    }

    private fun dialDigits(option: FieldOption): String? {
        val data = option.data
        if (data != null) {
            for (key in DATA_KEYS) {
                val digits = data.optString(key).filter { it.isDigit() }
                if (digits.isNotEmpty()) return digits
            }
        }
        val text = option.text ?: return null
        // The first "+" followed by digits wins and at most four digits are kept, so "(+44) or
        // (+1)" gives "44" and "+12345" gives "1234"; no match gives null.
        return DIAL_CODE.find(text)?.groupValues?.get(1)
    }

    companion object {
        private val DATA_KEYS = listOf("dial_code", "phone_code", "calling_code")
        private val DIAL_CODE = Regex("\\+(\\d{1,4})")
    }
}
