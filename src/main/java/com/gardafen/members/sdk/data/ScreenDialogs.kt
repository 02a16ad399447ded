package com.gardafen.members.sdk.data

/** Looks up the dialogs a screen declares. */
object ScreenDialogs {
    /** The screen's dialog with the given name, or null. */
    @JvmStatic
    fun dialogByName(screen: Screen, name: String): ScreenDialog? =
        screen.dialogs.firstOrNull { it.name == name }
}

/** The screen's dialog with the given name, or null (for Kotlin callers that import it). */
fun Screen.dialogByName(name: String): ScreenDialog? = ScreenDialogs.dialogByName(this, name)
