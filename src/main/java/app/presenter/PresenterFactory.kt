/*
 * Only createInstance can build it, since the constructor is private; it keeps the given context
 * itself when that context's applicationContext is null.
 */
package app.presenter

import android.content.Context

/**
 * The per-activity instance that a phone field's callbacks (app.phone.PhoneFieldCallbacks) are
 * created with: createInstance binds it to the application context of the given activity, so it
 * does not hold the activity itself.
 */
class PresenterFactory private constructor(val context: Context) {

    companion object {
        @JvmStatic
        fun createInstance(context: Context): PresenterFactory =
            PresenterFactory(context.applicationContext ?: context)
    }
}
