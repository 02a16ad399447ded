/*
 * Gives a form field the in-memory error flag inherited from ErrorState, keeping the field it was
 * built for.
 */
package app.attachment

import com.gardafen.members.sdk.data.FormField

class FieldErrorState(private val field: FormField) : ErrorState(), ErrorAwareField {


}
