package util

import app.util.Strings

/*
 * The app's translated texts (through the server's translations, see app.util.Strings.localize).
 */

/** The translation of this text, formatted with the arguments. */
fun String.localized(vararg args: Any?): String = Strings.localize(this, *args)

/** The translation of the key, formatted with the arguments. */
fun i18n(key: String, vararg args: Any?): String = Strings.localize(key, *args)
