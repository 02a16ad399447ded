/*
 * Holds only a title font. TypographyStyle.parse reads a style from the JSON, and FontMapper turns
 * it into a TextAppearance; when parse returns null, the font stays null.
 */
package navigation

import com.gardafen.members.sdk.data.TextAppearance
import fieldlayout.FontMapper
import fieldlayout.TypographyStyle
import app.json.JsonDeserializer
import org.json.JSONObject

data class NavigationTextConfig(
    val font: TextAppearance?,
) {
    companion object Factory : JsonDeserializer<NavigationTextConfig> {

        override fun fromJson(rawData: JSONObject): NavigationTextConfig =
            NavigationTextConfig(
                TypographyStyle.parse(rawData)?.let { FontMapper.toTextAppearance(it) }
            )
    }
}
