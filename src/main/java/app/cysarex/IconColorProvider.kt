/*
 * Each call builds a new colour manager from the app context and the palette PaletteManager
 * returns for a null argument, then asks it for the named colour.
 */
package app.cysarex

import app.colors.DefaultColorManagerFactory
import app.theme.ColorName
import com.gardafen.members.sdk.GardafenSdk
import palette.PaletteManager

/** Colors of the health assistant's bar icons, from the default palette. */
internal object IconColorProvider {

    fun colorFor(colorName: ColorName): Int =
        DefaultColorManagerFactory.createDefaultColorManager(
            GardafenSdk.getContext(),
            PaletteManager.getPalette(null)
        ).colorFor(colorName)
}
