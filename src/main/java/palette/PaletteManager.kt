/*
 * Keeps the palettes of the latest settings as process-wide state: loadSettings rebuilds the
 * default palette and the id map, and getPalette reads them. Before any load, every lookup gives
 * AvatarPalette.EMPTY.
 */
package palette

import app.theme.AvatarPalette
import org.json.JSONObject

/**
 * Keeps the colour palettes from the settings response (POST settings): the global "colors"
 * object (primary_color, secondary_color, ...) is the default palette, and each entry of
 * "palettes" (id -> colour object) is a palette that screens and chat messages name by paletteId.
 */
object PaletteManager {

    private var defaultPalette: AvatarPalette = AvatarPalette.EMPTY
    private val palettes = HashMap<String, AvatarPalette>()
    private var initialized = false

    init {
        initialized = true
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    /** Replaces the kept palettes with those of a settings response. */
    @Synchronized
    fun loadSettings(settings: JSONObject) {
        // A missing or non-object "colors" resets the default to EMPTY instead of keeping the
        // earlier default.
        defaultPalette = settings.optJSONObject("colors")?.let { toPalette("", it) } ?: AvatarPalette.EMPTY
        palettes.clear()
        // The map is already cleared at this point, so a response without "palettes" drops every
        // earlier palette.
        val all = settings.optJSONObject("palettes") ?: return
        val ids = all.keys()
        while (ids.hasNext()) {
            val id = ids.next()
            // Entries whose value is not an object are skipped.
            all.optJSONObject(id)?.let { palettes[id] = toPalette(id, it) }
        }
    }

    /** The palette named [paletteId]; the default palette when there is no such palette. */
    @JvmStatic
    @Synchronized
    fun getPalette(paletteId: String?): AvatarPalette =
        paletteId?.let { palettes[it] } ?: defaultPalette

    private fun toPalette(id: String, json: JSONObject): AvatarPalette {
        val colors = HashMap<String, String>()
        val names = json.keys()
        while (names.hasNext()) {
            val name = names.next()
            // JSON nulls are left out, so the palette has no entry for that colour name, rather
            // than the text "null".
            if (!json.isNull(name)) colors[name] = json.optString(name)
        }
        return AvatarPalette(id, colors)
    }
}
