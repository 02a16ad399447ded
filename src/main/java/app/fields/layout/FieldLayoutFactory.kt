/*
 * Chooses a chat view for a form field and adds it to a root layout. attachFieldView tests the
 * field's label first, then its parsed choices, and falls back to an avatar message view. The two
 * private style builders supply the colors for the label and choice views. After
 * ScreenFieldRenderer adds the view, field padding is applied only when the root is a
 * ConstraintLayout.
 */
package app.fields.layout

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.attachment.FieldLabels
import app.colors.ColorManager
import app.colors.ColorSet
import app.colors.DefaultColorManager
import app.screen.BaseScreen
import app.util.ColorParser
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.chat.AvatarMessageView
import com.gardafen.members.sdk.views.chat.ChatMessageFieldView
import com.gardafen.members.sdk.views.chat.DocumentChatFieldView
import com.gardafen.members.sdk.views.chat.ImageChatFieldView
import app.theme.ColorName
import fieldlayout.ScreenFieldRenderer
import res.ColorRes
import org.json.JSONArray
import org.json.JSONObject

class FieldLayoutFactory {
    companion object {
        /**
         * Palette colors come first; when resolveColor gives null, TIMESTAMP falls back to the
         * timestampText resource and every other name to DefaultColorManager's own lookup.
         */
        private fun createColorStyle(context: Context, field: FormField): ColorManager {
            val colors = ColorSet.fromField(context, field)
            return object : DefaultColorManager(colors, context) {
                override fun colorFor(colorName: ColorName): Int {
                    val color = ColorManager.resolveColor(context, colorName, palette)
                    return color ?: when (colorName) {
                        ColorName.TIMESTAMP -> ContextCompat.getColor(context, ColorRes.timestampText)
                        else -> super.colorFor(colorName)
                    }
                }
            }
        }

        /**
         * Used only for labelled fields: the bubble background comes from a resource, the text is
         * always white, and the border reuses the timestamp color.
         */
        private fun createChatStyle(context: Context, field: FormField): ColorManager {
            val chatBackground = ContextCompat.getColor(context, ColorRes.chatBubbleBackground)
            val timestampColor = ContextCompat.getColor(context, ColorRes.timestampText)
            val colors = ColorSet.fromField(context, field)

            return ChatMessageFieldView.ChatBubbleColors(context, colors, backgroundColor = chatBackground, textColor = Color.WHITE, borderColor = timestampColor)
        }

        private fun hasDocumentType(choices: JSONArray): Boolean {
            val first = choices.get(0) as? JSONObject
            return first?.optString("type") == "document"
        }

        /**
         * Attaches the appropriate view to the root view based on the field type.
         */
        fun attachFieldView(
            activity: MainActivity,
            root: ViewGroup,
            field: FormField,
            position: Int,
            controller: BaseScreen
        ): Boolean {
            val choices = ColorParser.parseChoices(field)
            // Branch order matters: a labelled field gets ChatMessageFieldView even when it also
            // has a single document choice.
            val fieldView: FrameLayout = when {
                FieldLabels.hasLabel(field) -> ChatMessageFieldView(activity, field, createChatStyle(activity, field), controller)
                choices != null && choices.length() > 0 -> when {
                    // Exactly one choice of type "document" gives DocumentChatFieldView; two
                    // choices of any type, or one non-document choice, give ImageChatFieldView.
                    choices.length() == 1 && hasDocumentType(choices) -> DocumentChatFieldView(activity, field, createColorStyle(activity, field), controller)
                    else -> ImageChatFieldView(activity, field, createColorStyle(activity, field), controller)
                }
                else -> AvatarMessageView(activity, field, controller)
            }
            ScreenFieldRenderer.addFieldView(fieldView, root, position)
            if (root is ConstraintLayout) {
                ScreenFieldRenderer.applyFieldPadding(activity, field)
            }
            // Every path that completes returns true.
            return true
        }
    }
}
