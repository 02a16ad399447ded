/*
 * One step that prepares the dialog panel from a dialog's data.
 */
package dialog

import com.gardafen.members.sdk.data.ScreenDialog

/**
 * Binds a screen dialog's data to the views of the dialog panel before it is shown.
 */
interface DialogBinder {
    fun bind(dialogData: ScreenDialog)
}
