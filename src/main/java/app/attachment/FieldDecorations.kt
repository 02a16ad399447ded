/*
 * Reads a form field's decoration type. It yields null when the field has no decorations object
 * and an empty string when that object lacks the key.
 */
package app.attachment

import com.gardafen.members.sdk.data.FormField

fun getDecorationType(field: FormField): String? =
    field.decorations?.optString("decorationType")
