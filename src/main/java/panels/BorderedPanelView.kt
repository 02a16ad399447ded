/*
 * Renders a display-only form field as a bordered card. The init block builds the background,
 * colours and children once, and refresh fills the title and text from the field, hiding each one
 * when it is empty. As a FormFieldView it holds no value: getFieldValue returns null, and reset
 * and setFieldValue do nothing. addToRoot builds a panel and returns the result of
 * ScreenFieldRenderer's padded add.
 */
package panels

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.attachment.AppFonts
import app.attachment.FormFieldView
import app.screens.ScreenActions
import app.util.Strings
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer

/**
 * A panel with a rounded border in the field's colour holding the field's title and text. A click
 * runs the field's action through the screen.
 */
@SuppressLint("ViewConstructor")
class BorderedPanelView(
    context: Context,
    private val field: FormField,
    private val host: ScreenActions?,
) : LinearLayout(context), FormFieldView {

    private val titleView = TextView(context)
    private val textView = TextView(context)

    init {
        field.view = this
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val density = resources.displayMetrics.density
        // Dp are converted by the screen density: at density 2.0 the 16 dp padding becomes 32 px
        // and the 8 dp corners 16 px.
        val padding = Math.round(PADDING_DP * density)
        setPadding(padding, padding, padding, padding)
        background = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = CORNER_DP * density
            // The stroke is at least 1 px even if rounding gives 0, and the light grey default is
            // used when parseColor gives null for the field's colour.
            setStroke(Math.max(1, Math.round(BORDER_DP * density)), Strings.parseColor(field.color, context) ?: DEFAULT_BORDER)
        }
        // When parseColor gives null, both views keep TextView's default text colour.
        Strings.parseColor(field.textColor, context)?.let {
            titleView.setTextColor(it)
            textView.setTextColor(it)
        }
        addView(titleView)
        addView(textView)
        // Called once here to fill the children; later changes to the field show only when refresh
        // is called again.
        refresh()
        val action = field.action
        // Without both an action and a host, no click listener is set, so the panel stays
        // non-clickable.
        if (action != null && host != null) {
            setOnClickListener { host.onFieldAction(action, field) }
        }
    }

    override fun getFieldValue(): Any? = null

    override fun getField(): FormField = field

    override fun refresh() {
        titleView.text = field.title
        // Both null and "" hide the view, and GONE, unlike INVISIBLE, makes an empty title take no
        // space.
        titleView.visibility = if (field.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        textView.text = field.text
        textView.visibility = if (field.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        contentDescription = field.accessibilityLabel
        FontUtils.setFont(titleView, AppFonts.fieldHeaderFont())
        FontUtils.setFont(textView, AppFonts.fieldBodyFont())
    }

    override fun reset() {}

    override fun setFieldValue(value: Any?) {}

    override fun getBottomMargin() = 0

    companion object {
        private const val PADDING_DP = 16
        private const val CORNER_DP = 8f
        private const val BORDER_DP = 1f
        private val DEFAULT_BORDER = Color.parseColor("#D9D9D9")

        @JvmStatic
        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int, host: ScreenActions?): Boolean {
            return ScreenFieldRenderer.Helper.addToParentPadded(context, root, index, BorderedPanelView(context, field, host), field)
        }
    }
}
