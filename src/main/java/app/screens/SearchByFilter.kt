/*
 * Predicate that accepts a form field only when its name is "searchBy".
 */
package app.screens

import com.gardafen.members.sdk.data.FormField

private object SearchByFilter : (FormField) -> Boolean {
    override fun invoke(it: FormField): Boolean {
        return it.name == "searchBy"
    }

}
