/*
 * Restores the shade and panel to their visible resting state before a dialog shows, and hides the
 * shade for persistent dialogs.
 */
package dialog

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.gardafen.members.sdk.data.ScreenDialog
import util.DialogUtils

/**
 * Binds the parts of the dialog panel that do not depend on its fields: the shade behind it and the
 * close button. A persistent dialog lets touches outside the panel reach the screen beneath, so it
 * gets no shade; every dialog keeps its close button. The panel and shade are put back in place
 * (a previous exit animation leaves them moved and transparent), and the enter animation, if any,
 * starts from there.
 */
class ShadeCloseBinder(
    private val shadeView: View,
    private val dialogView: ViewGroup,
    private val closeButton: ImageButton
) : DialogBinder {

    override fun bind(dialogData: ScreenDialog) {
        shadeView.visibility = if (DialogUtils.isPersistent(dialogData)) View.GONE else View.VISIBLE
        // Alpha is restored even when the shade is hidden, so a later non-persistent dialog shows
        // it fully.
        shadeView.alpha = 1f

        dialogView.translationY = 0f
        dialogView.alpha = 1f

        // Shown for every dialog, persistent or not.
        closeButton.visibility = View.VISIBLE
    }
}
