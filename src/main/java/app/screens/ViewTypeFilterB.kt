package app.screens

import com.gardafen.members.sdk.views.CtaFieldView

/**
 * Predicate that is true only for objects that are a CtaFieldView.
 */
private object ViewTypeFilterB : (Any?) -> Boolean {
    override fun invoke(obj: Any?): Boolean {
        return obj is CtaFieldView
    }

}
