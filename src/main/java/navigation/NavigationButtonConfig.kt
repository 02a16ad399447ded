/*
 * Builds a navigation button from JSON. The icon name is turned into an app resource id, the
 * action object goes through ActionParser, and the label comes from a nested accessibility object.
 * Every field is nullable and defaults to null.
 */
package navigation

import app.attachment.ActionParser
import app.attachment.AppUtils
import com.gardafen.members.sdk.GardafenSdk as MembersSdk
import com.gardafen.members.sdk.data.FieldAction
import app.json.JsonDeserializer
import org.json.JSONObject

data class NavigationButtonConfig(
    val icon: Int? = null,
    val action: FieldAction? = null,
    val accessibilityLabel: String? = null
) {
    companion object Factory : JsonDeserializer<NavigationButtonConfig> {

        private const val ICON_KEY = "icon"
        private const val ACTION_KEY = "action"

        override fun fromJson(rawData: JSONObject): NavigationButtonConfig {
            // The icon name is looked up as a resource in the SDK's application context.
            val resName = rawData.optString(ICON_KEY)
            // A resource id of 0 means no matching icon was found
            val icon = AppUtils.getResourceId(MembersSdk.appContext, resName).takeIf { it != 0 }

            return NavigationButtonConfig(
                icon,
                rawData.optJSONObject(ACTION_KEY)?.let { ActionParser.parseAction(it) },
                rawData.optJSONObject("accessibility")?.optString("label")
            )
        }
    }
}
