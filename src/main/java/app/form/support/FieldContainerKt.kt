package app.form.support

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer

/**
 * Has no effect for any field.
 */
fun FieldContainer.checkField(field: FormField) {

}
