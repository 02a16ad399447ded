/*
 * A single-method interface that supplies a string on demand, so a lambda can be passed wherever
 * text is needed.
 */
package app.attachment

fun interface TextProvider {
    fun getString(): String
}
