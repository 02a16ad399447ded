/*
 * Text field container exposing optional minimum and maximum text lengths.
 */
package com.gardafen.members.sdk.views.form.text.field.container

interface LengthBoundedFieldContainer : TextFieldContainer, FieldContainer {
    val minLen: Int?
    val maxLen: Int?
}
