/*
 * Predicate that accepts a form field only when its name is "city.radius".
 */
package app.screens

import com.gardafen.members.sdk.data.FormField

private object CityRadiusFilter : (FormField) -> Boolean {
    override fun invoke(it: FormField): Boolean {
        return it.name == "city.radius"
    }

}
