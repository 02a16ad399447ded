package styles

import app.theme.AvatarPalette
import com.gardafen.members.sdk.data.FormField
import palette.getPalette

/** The palette the field names by its "paletteId" (see palette.getPalette). */
fun FormField.toPalette(): AvatarPalette = getPalette(this)
