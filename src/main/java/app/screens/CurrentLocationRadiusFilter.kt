/*
 * Predicate that accepts a form field only when its name is "currentLocation.radius".
 */
package app.screens

import com.gardafen.members.sdk.data.FormField

private object CurrentLocationRadiusFilter : (FormField) -> Boolean {
    override fun invoke(it: FormField): Boolean {
        return it.name == "currentLocation.radius"
    }

}
