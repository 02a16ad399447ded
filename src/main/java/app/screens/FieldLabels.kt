/*
 * Takes a list of form fields and supplies a label and placeholder text.
 */
package app.screens

import com.gardafen.members.sdk.data.FormField

interface FieldLabels {
    fun setFields(fields: List<FormField>)
    fun getLabel(): String
    fun getPlaceholder(): String
}
