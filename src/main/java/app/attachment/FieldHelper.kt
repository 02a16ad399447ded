/*
 * Answers a field's param queries. Null params mean no param, so such a field is never optional.
 */
package app.attachment

import com.gardafen.members.sdk.data.FormField

/** Reads a field's options and params for its view. */
class FieldHelper(private val field: FormField) {
    fun hasParam(param: String): Boolean = field.params?.contains(param) == true

    val isOptional: Boolean get() = hasParam("TDFieldOptionIsOptional")
}
