package localization

import app.util.Strings

/** The text for the key in the user's language, as app.util.Strings.localize gives it. */
fun localizedString(key: String): String = Strings.localize(key)
