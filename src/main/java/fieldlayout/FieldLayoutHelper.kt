package fieldlayout

import com.gardafen.members.sdk.data.FormField

/** Checks on a field's layout. */
object FieldLayoutHelper {
    /** True when the field has a layout that sets its typography (the layout then styles the text). */
    @JvmStatic
    fun isValid(field: FormField): Boolean = field.layout?.typography != null
}
