/*
 * Turns a form field into display values when it is constructed: title text, flag-driven fonts, an
 * icon, alignment, colours, background, elevation and rotation. The flags come from strings found
 * in the field's params. setFullText can later replace the title and recompute the capitalized
 * title and subtitle. The title kept here also feeds the button identifier, and a params flag
 * gates the timer values.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import app.attachment.AppUtils
import app.attachment.BackgroundDrawable
import app.attachment.BackgroundHelper
import app.attachment.ColorUtils
import app.attachment.TdLog
import app.colors.ColorManager
import app.density.dpToPx
import res.DrawableRes
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import app.theme.ColorName
import com.gardafen.members.sdk.data.FormField
import fieldlayout.TextAlign
import fieldlayout.TextStyles
import fieldlayout.TypographyStyle
import fieldlayout.TypographyStyles
import org.json.JSONObject
import java.util.Locale

class FieldPresentation(private val context: Context, private val formField: FormField, colorManager: ColorManager) {
    private var title: String
    var capitalizedTitle: String? = null
        private set
    var subtitle: String? = null
        private set
    val inactive: Boolean
    val iconResId: Int?
    private val buttonCall: Boolean
    private val buttonFax: Boolean
    val imageResId: Int?
    val font: TypographyStyle
    val secondaryFont: TypographyStyle
    val defaultTextColor: Int
    var backgroundColor = Color.WHITE
    val background: BackgroundDrawable
    val elevation: Float?
    val textColor: Int
    val textAlign: TextAlign?
    val rotationDegrees: Float
    val tintColor: Int?

    init {
        // A missing title becomes empty, which makes the later tint check and the title builders
        // treat it as blank.
        title = formField.title ?: ""

        inactive = formField.params?.contains("TDFieldOptionIsInactive") == true
        buttonCall = formField.params?.contains("TDFieldOptionButtonCall") == true
        buttonFax = formField.params?.contains("TDFieldOptionButtonFax") == true

        backgroundColor = colorManager.colorFor(ColorName.BACKGROUND)
        // Must run after backgroundColor is read from the colour manager, because the background
        // is built from it.
        background = BackgroundHelper.create(backgroundColor, formField.layout)

        // When the title is null, capitalizedTitle and subtitle stay null.
        formField.title?.let { setFullText(it) }

        val medium = formField.params?.contains("TDFieldOptionFontMediumHeader") == true
        // A style from the layout wins, then the medium-header flag, then the button style for
        // call or fax, and regular otherwise.
        font = TypographyStyle.fromLayout(formField.layout)
            ?: if (medium) TypographyStyles.mediumHeader else {
                when {
                    buttonCall || buttonFax -> TextStyles.button
                    else -> TypographyStyles.regular
                }
            }

        secondaryFont = if (medium) {
            TextStyles.secondary
        } else {
            TextStyles.secondary
        }

        textColor = colorManager.colorFor(ColorName.TEXT)
        defaultTextColor = textColor

        // A string tintColor param is resolved as a colour name. Without one, the text colour is
        // used when the title is not blank, and otherwise there is no tint.
        tintColor = AppUtils.fieldParam(formField, "tintColor").let {
            when {
                it is String -> ColorUtils.colorFromName(context, it)
                !title.isBlank() -> defaultTextColor
                else -> null
            }
        }

        imageResId = formField.image?.let {
            // A resource id of 0 means the image name was not found, so it becomes null.
            AppUtils.resourceId(context, it).takeIf { it != 0 }
        }

        // When both flags are present, the call icon takes precedence.
        iconResId = when {
            buttonCall -> DrawableRes.callIcon
            buttonFax -> DrawableRes.faxIcon
            else -> null
        }

        // Any icon forces left alignment and ignores the layout's alignment.
        textAlign = when {
            iconResId != null -> TextAlign.LEFT
            else -> formField.layout?.textAlign
        }

        // The layout elevation is given in dp and stored in pixels.
        elevation = formField.layout?.elevation?.dpToPx()

        rotationDegrees = if (formField.params?.contains("TDFieldOptionRotateIcon180") == true) 180f else 0f
    }

    private fun buildCapitalizedTitle(): String? = run {
        // Only the first line counts, for example "book now\nsoon" gives "Book now". A blank first
        // line gives null.
        val rawLabel = title.substringBefore("\n")

        if (!rawLabel.isNullOrBlank()) {
            if (rawLabel.isNotEmpty()) rawLabel.replaceFirstChar { it.titlecase() } else rawLabel
        } else {
            null
        }
    }

    private fun buildSubtitle(): String? {
        return if (formField.params?.contains("TDFieldOptionSubtitle") != true) null
        else {
            // Only the part after the first newline is used, for example "book now\nsoon" gives
            // "Soon". With no newline the result is empty, so this returns null.
            val rawSubtitle = title.substringAfter("\n", "")

            if (!rawSubtitle.isNullOrBlank()) {
                if (rawSubtitle.isNotEmpty()) rawSubtitle.replaceFirstChar { it.titlecase() } else rawSubtitle
            } else {
                null
            }
        }
    }

    fun buildIdentifier(): String? {
        // A blank or missing name gives null. For name "pay" and title "book now" the result is
        // "_CallToActionButton_pay|BOOK NOW".
        return formField.name?.takeIf { !it.isBlank() }?.let { name ->
            val identifier = StringBuilder("_CallToActionButton_").append(name)
            buildCapitalizedTitle()?.let { capitalizedTitle -> identifier.append("|").append(capitalizedTitle.uppercase(Locale.getDefault())) }
            identifier.toString()
        }
    }

    fun getUiTimerValues(): JSONObject? {
        // Returns null unless the timer flag is set and the ui_timer_values param is a JSONObject.
        return if (formField.params?.contains("TDFieldOptionUItimer") != true) {
            null
        } else {
            val parceledValue: Any? = AppUtils.fieldParam(formField, "ui_timer_values")
            if (parceledValue !is JSONObject) {
                null
            } else {
                // Uses the registered deserializer when there is one, otherwise keeps the raw value.
                val registry = JsonDeserializerRegistry
                // A missing deserializer becomes a failure result instead of being thrown.
                val lookup = runCatching {
                    registry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<*>?
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializer::class.simpleName}] found for class ${JSONObject::class}. " +
                                "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                        )
                }
                // The failure is only logged. The raw JSONObject is then returned whenever there
                // is no deserializer or it returns null.
                lookup.exceptionOrNull()?.let { TdLog.logError(registry, it.message) }
                (lookup.getOrNull()?.fromJsonOrNull(parceledValue) ?: parceledValue) as JSONObject
            }
        }
    }

    fun setFullText(fullText: String) {
        // The title is assigned first because both builders read it.
        title = fullText
        capitalizedTitle = buildCapitalizedTitle()
        subtitle = buildSubtitle()
    }
}
