package app.form.support

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer

/**
 * Has no effect for any field.
 */
fun FieldContainer.checkField(field: FormField) {

}

/**
 * The same check, called with the container as the first argument.
 */
@JvmName("checkFieldOf")
fun checkField(container: FieldContainer, field: FormField) {
    container.checkField(field)
}
