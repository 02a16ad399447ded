/*
 * Turns one entry of a screen's "dialogs" array into an immutable value. Fields are parsed like a
 * screen's own, data is kept as its JSON object, and the three style strings are mapped onto enum
 * constants. A missing layout object leaves layout null, while a present one always gives a Layout
 * whose style may still be null.
 */
package com.gardafen.members.sdk.data

import app.attachment.ActionParser
import fieldlayout.BackgroundStyle
import fieldlayout.EnterAnimation
import fieldlayout.ExitAnimation
import org.json.JSONObject

/**
 * A dialog a screen can show over itself (its "dialogs" list): a name, the fields it shows, its data,
 * how it slides in and out, and its layout style.
 */
class ScreenDialog(
    val name: String,
    val fields: MutableList<FormField>,
    val data: JSONObject?,
    val enterAnimation: EnterAnimation?,
    val exitAnimation: ExitAnimation?,
    val layout: Layout?,
) {
    /** The dialog's "layout" object. */
    class Layout(val backgroundStyle: BackgroundStyle?)

    companion object {
        /**
         * Reads {name, fields, data, enterAnimation, exitAnimation, layout: {backgroundStyle}}; the
         * enum values are matched by name ignoring case ("slide_from_bottom"), unknown ones give null.
         */
        @JvmStatic
        fun fromJson(json: JSONObject, screen: Screen?): ScreenDialog {
            // Fields are parsed with the flag off, as for a screen's main fields, and screen may
            // be null.
            val fields = ActionParser.parseFields(json.optJSONArray("fields"), false, screen)
            val layoutJson = json.optJSONObject("layout")
            return ScreenDialog(
                json.optString("name", ""),
                fields,
                json.optJSONObject("data"),
                enumOrNull<EnterAnimation>(json.optString("enterAnimation", "")),
                enumOrNull<ExitAnimation>(json.optString("exitAnimation", "")),
                layoutJson?.let { Layout(enumOrNull<BackgroundStyle>(it.optString("backgroundStyle", ""))) },
            )
        }

        /**
         * Whitespace around the value is trimmed before matching. Absent keys come in as the
         * fallback empty string and match no constant, so they give null instead of throwing as
         * valueOf would.
         */
        private inline fun <reified T : Enum<T>> enumOrNull(raw: String): T? =
            enumValues<T>().firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
    }
}
