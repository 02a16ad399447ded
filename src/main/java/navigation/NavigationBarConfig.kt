/*
 * Reads a navigation bar setup from JSON. The title and each side button come from their own
 * nested objects, which NavigationTextConfig and NavigationButtonConfig parse, and any of the
 * three parts can be null.
 */
package navigation

import app.json.JsonDeserializer
import org.json.JSONObject

data class NavigationBarConfig internal constructor(
    val titleConfig: NavigationTextConfig?,
    val leftButtonConfig: NavigationButtonConfig?,
    val rightButtonConfig: NavigationButtonConfig?
) {

    companion object Factory : JsonDeserializer<NavigationBarConfig> {

        /**
         * This key is public and is not read by fromJson; the three private keys name the nested
         * objects.
         */
        const val NAVIGATION_BAR_CONFIG_KEY = "navigation_bar_config"
        private const val TITLE_CONFIG_KEY = "title_config"
        private const val LEFT_BUTTON_CONFIG_KEY = "left_button_config"
        private const val RIGHT_BUTTON_CONFIG_KEY = "right_button_config"

        /**
         * When a key is missing or its value is not an object, optJSONObject returns null, so that
         * part stays null without calling the nested parser.
         */
        override fun fromJson(rawData: JSONObject): NavigationBarConfig =
            NavigationBarConfig(
                rawData.optJSONObject(TITLE_CONFIG_KEY)?.let { NavigationTextConfig.fromJsonOrNull(it) },
                rawData.optJSONObject(LEFT_BUTTON_CONFIG_KEY)?.let { NavigationButtonConfig.fromJsonOrNull(it) },
                rawData.optJSONObject(RIGHT_BUTTON_CONFIG_KEY)?.let { NavigationButtonConfig.fromJsonOrNull(it) }
            )
    }
}
