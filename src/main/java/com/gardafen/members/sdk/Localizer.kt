/*
 * Resolves display text through GardafenSdk.stringOverrides, falling back to the key itself. When
 * arguments are given, it formats the text with the first locale of the app's configuration. A
 * format error returns the unformatted text instead of throwing.
 */
package com.gardafen.members.sdk

import java.util.IllegalFormatException
import java.util.Locale

/**
 * Looks up the text shown for an English key: the server's translation of the key (settings ->
 * translations, kept in GardafenSdk.stringOverrides) or, when there is none, the key itself.
 * Arguments fill the text's format specifiers (%s, %d, ...).
 */
object Localizer {

    fun localize(key: String, vararg args: Any?): String {
        val text = GardafenSdk.stringOverrides[key] ?: key
        // Without arguments the text is returned as it is, so a lone % in it never reaches
        // String.format.
        if (args.isEmpty()) return text
        return try {
            String.format(locale(), text, *args)
        } catch (e: IllegalFormatException) {
            text
        }
    }

    /** The application's label, translated when the server gives a translation for it. */
    fun appName(): String {
        val context = GardafenSdk.appContext ?: return localize("")
        return localize(context.applicationInfo.loadLabel(context.packageManager).toString())
    }

    private fun locale(): Locale {
        val context = GardafenSdk.appContext ?: return Locale.getDefault()
        return context.resources.configuration.locales[0]
    }
}
