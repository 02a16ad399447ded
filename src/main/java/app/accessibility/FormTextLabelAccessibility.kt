/*
 * Speaks a text-label field through its host view, drawing the spoken text from the field's label,
 * the label view or the field name, and using a fax prefix as the content description. The hint
 * tells apart button-like fields, labels whose only link covers the whole text, and labels with
 * links for a menu.
 */
package app.accessibility

import android.view.View
import app.attachment.FieldLabels
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

/**
 * Accessibility helper for a field with a label. The label is hidden from accessibility services;
 * its text is announced through the host view instead.
 */
class FormTextLabelAccessibility(view: View, field: FormField?, private val label: FormTextLabelTextView?)
    : FormFieldAccessibility<View>(view, field) {

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        label?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun getHint(): String? {
        val field = this.field ?: return null

        val isButton = field.action != null || field.clickActionListener != null
        if (isButton) return "Double tap to activate".localized()

        val links = field.links.orEmpty()
        val hasTitleAndLinks = field.title != null && links.isNotEmpty()
        // Example: one link whose string equals the label text, ignoring case, means the whole
        // label is that link, so the plain activate hint is used.
        val singleLinkHintOnly = hasTitleAndLinks && label != null && links.size == 1 && links[0].string.equals(label.text.toString(), true)
        if (singleLinkHintOnly) return "Double tap to activate".localized()

        val linkFound = hasTitleAndLinks && links.any { it.url != "http://bold" && FieldLabels.isLinkOf(field, it) }
        if (linkFound || links.size > 1) return "Double tap and hold for links menu".localized()

        return null
    }

    override fun getRoleDescription(): String? {
        return if (field?.action != null || field?.clickActionListener != null) "button".localized() else null
    }

    override fun getContentDescription(): String? {
        return field?.run {
            if (params.contains("TDFieldOptionLabelFax")) "Fax number".localized() + "\n" else ""
        }
    }

    override fun getText(): String? {
        return field?.run {
            (listOf(FieldLabels.label(this), label?.text?.toString(), this.name).firstOrNull { !it.isNullOrBlank() }
                    ?: (view as? FormTextLabelTextView)?.text?.toString())?.takeIf { it.isNotBlank() }
        }
    }

}
