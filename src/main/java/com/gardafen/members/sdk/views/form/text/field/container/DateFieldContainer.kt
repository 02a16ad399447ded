/*
 * Text field container that also holds a selected date, or null.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import java.util.Date

interface DateFieldContainer : FieldContainer, TextFieldContainer {
    var selectedDate: Date?
}
