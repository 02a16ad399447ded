/*
 * Builds an "infoCard" field in code as a horizontal row: a 40 dp image, then a column with the
 * title and the text, all padded 16 dp. Colours, corner radius and elevation come from the field
 * and its layout, with dp values multiplied by the screen density. After construction only the
 * body text can change, through setFieldValue; reset does nothing and refresh only reapplies the
 * fonts.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.attachment.AppFonts
import app.attachment.FormFieldView
import app.util.Strings
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer
import images.ImageLoader

/**
 * A card of information: an optional image on the left, the field's title in bold and its text
 * below. The card takes the field's colour (white by default), or its layout's background colour
 * and corner radius; a tap runs the field's action.
 */
@SuppressLint("ViewConstructor")
class InfoCardView(context: Context, private val field: FormField) : CardView(context), FormFieldView {

    /**
     * Pixels per dp; every size below is a dp value scaled by it, so 16 dp is 32 px at a density
     * of 2.
     */
    private val density = resources.displayMetrics.density
    private val imageView = ImageView(context)
    private val titleView = TextView(context)
    private val textView = TextView(context)

    init {
        field.view = this
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The layout's background colour wins over the field's colour, and if neither parses the
        // card is white.
        val color = Strings.parseColor(field.layout?.backgroundColor, context)
            ?: Strings.parseColor(field.color, context)
            ?: Color.WHITE
        setCardBackgroundColor(color)
        // Radius and elevation are given in dp, so a radius of 8 becomes 8 × density px; a missing
        // value keeps the card's default.
        field.layout?.cornerRadius?.let { radius = it * density }
        field.layout?.elevation?.let { cardElevation = it * density }

        val padding = (16 * density).toInt()
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(padding, padding, padding, padding)
        }
        val imageSize = (40 * density).toInt()
        imageView.layoutParams = LinearLayout.LayoutParams(imageSize, imageSize).apply {
            // The image's end margin equals the row padding, leaving a 16 dp gap before the text.
            marginEnd = padding
        }
        // The image is decorative; the card's content description carries the meaning.
        imageView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        if (field.image.isNullOrEmpty()) {
            imageView.visibility = View.GONE
        } else {
            ImageLoader.loadImage(context, field.image, imageView, null, true)
        }
        row.addView(imageView)

        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // A width of 0 with weight 1 lets the column take all the width the image leaves.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        // Title and text share one colour, which is black when the field's colour does not parse.
        val textColor = Strings.parseColor(field.textColor, context) ?: Color.BLACK
        titleView.text = field.title
        titleView.setTextColor(textColor)
        FontUtils.setFont(titleView, AppFonts.boldFont())
        titleView.visibility = if (field.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        column.addView(titleView)
        textView.text = field.text
        textView.setTextColor(textColor)
        FontUtils.setFont(textView, AppFonts.fieldBodyFont())
        textView.visibility = if (field.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        column.addView(textView)
        row.addView(column)
        addView(row)

        setOnClickListener { field.clickActionListener?.onClick(field) }
        // Set after the listener, which makes the view clickable, so only fields with an action
        // stay clickable.
        isClickable = field.action != null
        // Without an accessibility label, the non-empty title and text are joined, so title
        // "Hours" and text "9 to 5" read as "Hours. 9 to 5".
        contentDescription = field.accessibilityLabel ?: listOf(field.title, field.text).filter { !it.isNullOrEmpty() }.joinToString(". ")
    }

    override fun getFieldValue(): Any? = field.text

    override fun getField(): FormField = field

    override fun refresh() {
        FontUtils.setFont(titleView, AppFonts.boldFont())
        FontUtils.setFont(textView, AppFonts.fieldBodyFont())
    }

    override fun reset() {}

    override fun setFieldValue(value: Any?) {
        textView.text = value?.toString()
        // The text line is hidden again when the new value is null or empty.
        textView.visibility = if (textView.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun getBottomMargin() = 0

    companion object {
        const val fieldType = "infoCard"

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = InfoCardView(context, field)
            val added = ScreenFieldRenderer.Helper.addToParent(context, root, index, view, field)
            ScreenFieldRenderer.Helper.applyFieldPadding(context, field)
            return added
        }
    }
}
