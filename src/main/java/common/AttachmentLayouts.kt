/*
 * Computes field spacing from the SDK's default font size and field icons from the screen density:
 * with a default font size of 1.5, every field after the first in its parent gets 18 px above it.
 */
package common

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.attachment.AppUtils
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import kotlin.math.roundToInt

/** Layout values shared by the field views: the default top gap of a field and field icons. */
object AttachmentLayouts {
    /** The gap above a field, in px, scaled by the SDK default font size (12 at size 1). */
    private const val FIELD_GAP = 12.0f

    /** The icon edge, in dp. */
    private const val ICON_SIZE_DP = 24

    /**
     * The default top margin of a field added to [root]: none for the first view of the parent,
     * otherwise the field gap.
     */
    @JvmStatic
    fun topMarginFor(root: ViewGroup): Int =
        if (root.childCount == 0) 0 else (GardafenSdk.defaultFontSize * FIELD_GAP).roundToInt()

    /**
     * An image view of the drawable named by the field's image, sized for a horizontal row, or null
     * when the app has no drawable of that name.
     */
    @JvmStatic
    fun createIcon(context: Context, field: FormField): ImageView? {
        val drawableId = AppUtils.getDrawableId(context, field.image)
        // Zero is the no-such-drawable result, so a field without a matching image gets no icon.
        if (drawableId == 0) return null
        // 24 dp in pixels: at density 3.0 the icon is 72 px square.
        val size = (ICON_SIZE_DP * context.resources.displayMetrics.density).roundToInt()
        return ImageView(context).apply {
            setImageResource(drawableId)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // LinearLayout parameters suit a horizontal row, and the field's accessibility label
            // is what gets read out for the icon.
            layoutParams = LinearLayout.LayoutParams(size, size)
            contentDescription = field.accessibilityLabel
        }
    }
}
