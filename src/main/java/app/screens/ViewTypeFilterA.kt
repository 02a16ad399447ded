/*
 * Predicate that is true only for objects that are a CtaFieldView.
 */
package app.screens

import com.gardafen.members.sdk.views.CtaFieldView

private object ViewTypeFilterA : (Any?) -> Boolean {
    override fun invoke(obj: Any?): Boolean {
        return obj is CtaFieldView
    }

}
