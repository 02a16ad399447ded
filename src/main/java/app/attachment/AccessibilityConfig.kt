/*
 * Holds the separator and localization that AccessibilityHelper uses. All helpers share the single
 * default instance that the companion's three accessors return.
 */
package app.attachment

import com.gardafen.members.sdk.GardafenSdk

/**
 * Settings an accessibility helper reads while it builds the spoken text of a view: how its
 * strings are localized and how the parts of a description are joined.
 */
class AccessibilityConfig(
    /** Placed between the non-blank parts of a composed content description. */
    val separator: String = ". "
) {

    /**
     * Localizes [text] through the SDK's string table (server overrides included) and fills in
     * [args]; before the SDK is set up the text is only formatted.
     */
    fun localize(text: String, vararg args: Any?): String {
        val sdk = GardafenSdk.analytics
        // Once the SDK's analytics object exists, it alone localizes and formats, and the args are
        // passed to it unchanged.
        if (sdk != null) {
            return sdk.getLocalizedString(text, *args)
        }
        if (args.isEmpty()) {
            return text
        }
        // Example: "page %s of %s" with 2 and 5 gives "page 2 of 5"; a pattern that does not fit
        // its args is returned unformatted instead of throwing.
        return try {
            String.format(text, *args)
        } catch (e: Exception) {
            text
        }
    }

    companion object {
        private val DEFAULT = AccessibilityConfig()

        /** The configuration in use now. */
        @JvmStatic
        fun current(): AccessibilityConfig = DEFAULT

        /** The default configuration. */
        @JvmStatic
        fun defaults(): AccessibilityConfig = DEFAULT

        /** Same as [defaults]. */
        @JvmStatic
        fun defaultConfig(): AccessibilityConfig = DEFAULT
    }
}
