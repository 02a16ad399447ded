/*
 * Declares a contract for objects that expose a mutable list of Views.
 */
package com.gardafen.members.sdk.views

import android.view.View

interface ViewProvider {
    val views: ArrayList<View>
}
