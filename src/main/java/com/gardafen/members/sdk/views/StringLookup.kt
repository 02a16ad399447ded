/*
 * A single-method interface, so a Kotlin lambda can serve as a lookup.
 */
package com.gardafen.members.sdk.views

/**
 * The text shown for each position of a list of choices (for example a dropdown's options).
 */
fun interface StringLookup {
    fun getString(index: Int): String
}
