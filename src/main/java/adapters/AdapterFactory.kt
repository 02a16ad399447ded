/*
 * A single-method interface, so a lambda can create the presenter for each adapter type a session
 * names.
 */
package adapters

import callbacks.Presenter

/**
 * Creates the media adapter (the call's presenter) for the adapter type a session payload names.
 */
fun interface AdapterFactory {
    fun createAdapter(adapterType: String): Presenter
}
