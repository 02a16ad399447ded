package helpers

import app.util.Strings

/** The app's translation of the key (the server's translations), formatted with the arguments. */
fun translate(key: String, vararg args: Any?): String = Strings.translate(key, *args)
