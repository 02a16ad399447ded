package app.attachment

import com.gardafen.members.sdk.data.FormField

/** Filters over a screen's fields. */
object FieldFilters {
    /** The views of the fields that have a title or an accessibility label, in order. */
    @JvmStatic
    fun withLabels(fields: List<FormField>?): List<Any> =
        fields.orEmpty()
            .filter { !it.title.isNullOrBlank() || !it.accessibilityLabel.isNullOrBlank() }
            .mapNotNull { it.view }
}
