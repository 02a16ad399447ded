/*
 * Lists the background kinds. Each value is a BackgroundDrawable, so it can be passed wherever
 * that type is expected.
 */
package fieldlayout

import app.attachment.BackgroundDrawable

/**
 * The kind of background a field or dialog has: the primary (brand) colour, a secondary colour,
 * the plain screen background, or one of the dialog panel styles ("backgroundStyle" of a dialog
 * layout).
 */
enum class BackgroundStyle : BackgroundDrawable {
    PLAIN,
    PRIMARY,
    SECONDARY,
    DIALOG_STICKERSHEET,
    DIALOG_BASE_V1,
}
