/*
 * Rewrites the field's text after each edit. afterTextChanged strips the stored prefix (or that
 * prefix without its trailing space), filters the rest and writes prefix plus rest back. It sets
 * editing around the replace so that its own change does not run the rewrite again.
 */
package app.phone

import android.text.Editable
import android.text.TextWatcher
import app.presenter.PresenterFactory
import com.gardafen.members.sdk.data.FieldOption

/**
 * Keeps the phone input of a country phone field in the form "<country prefix><number>": the
 * prefix of the selected country (see CountryPhoneHelper) cannot be deleted, and only digits,
 * spaces, dashes and parentheses follow it.
 */
class PhoneFieldCallbacks(
    private val phoneHelper: CountryPhoneHelper,
    presenterFactory: PresenterFactory
) : TextWatcher {

    private var countryCode: String = ""
    private var editing = false

    /** The input now belongs to [country]; its prefix is enforced from the next change on. */
    fun setCountry(country: FieldOption) {
        countryCode = phoneHelper.getCountryCode(country)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (s == null || editing) return
        val text = s.toString()
        val number = if (text.startsWith(countryCode)) text.substring(countryCode.length)
        else text.removePrefix(countryCode.trim())
        // E.g. with the prefix "+1 ", "+1 55a5" gives "+1 555", and "+1555" loses "+1" and also
        // becomes "+1 555"; with an empty prefix only the filtering applies.
        val cleaned = countryCode + number.filter { it.isDigit() || it in ALLOWED }.trimStart()
        if (cleaned != text) {
            editing = true
            s.replace(0, s.length, cleaned)
            editing = false
        }
    }

    companion object {
        private const val ALLOWED = " -()"
    }
}
