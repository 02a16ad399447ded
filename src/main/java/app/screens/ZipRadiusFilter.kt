/*
 * Predicate that accepts a form field only when its name is "zipcode.radius".
 */
package app.screens

import com.gardafen.members.sdk.data.FormField

private object ZipRadiusFilter : (FormField) -> Boolean {
    override fun invoke(it: FormField): Boolean {
        return it.name == "zipcode.radius"
    }

}
