/*
 * Indexes into the list, so a null entry, a negative index or one past the end all give an empty
 * string.
 */
package com.gardafen.members.sdk.views

/**
 * A [StringLookup] over a fixed list of texts; a position outside the list gives an empty text.
 */
class StringListSource(private val strings: List<String?>) : StringLookup {

    val size: Int
        get() = strings.size

    override fun getString(index: Int): String = strings.getOrNull(index) ?: ""
}
