package palette

import app.theme.AvatarPalette
import com.gardafen.members.sdk.data.FormField

/** True when the palette names at least one colour. */
fun AvatarPalette.isPaletteNotEmpty(): Boolean = !isEmpty

/** The field's "paletteId" data value, or null when it has none. */
fun FormField.getPaletteId(): String? = data["paletteId"] as? String

/** The palette the field names by its "paletteId"; the default palette when it names none. */
fun getPalette(field: FormField): AvatarPalette = PaletteManager.getPalette(field.getPaletteId())
