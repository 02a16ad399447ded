/*
 * Data-only description of a grouped container's appearance and rows, built by FieldOptionsParser
 * and drawn by FieldContainerView. All properties are nullable and read-only, so a missing key
 * stays null and consumers choose their own defaults. A row's type is kept as the raw string, to
 * be compared with ItemType.value rather than parsed into the enum.
 */
package com.gardafen.members.sdk.data

/**
 * The look and rows of a grouped container field (app.fields.ui.FieldContainerView), read from the
 * field's data by app.attachment.FieldOptionsParser: the group's background colour, border and
 * corner radius, and its rows (items and dividers).
 */
class FieldOptions(
    val color: String?,
    val borderColor: String?,
    /** The border width in dp. */
    val borderWidth: Number?,
    /** The corner radius in dp. */
    val cornerRadius: Number?,
    val items: List<FieldListItem>?,
) {
    /** The kinds of row, as the "type" of an item names them. */
    enum class ItemType(val value: String) {
        /**
         * "item" marks a content row that uses the title, subtitle, details, icon and padding of
         * FieldListItem.
         */
        ITEM("item"),
        /**
         * "divider" marks a separator row, whose height gives its thickness in dp.
         */
        DIVIDER("divider"),
    }

    /**
     * One row of the group: its type (see [ItemType]), the texts (title, subtitle, details) and
     * icon of an item row, its padding "{top,left,bottom,right}", whether it is a header that
     * collapses the group, and the height in dp of a divider.
     */
    class FieldListItem(
        val type: String?,
        val title: FieldOptionResource?,
        val subtitle: FieldOptionResource?,
        val details: FieldOptionResource?,
        val icon: FieldOptionResource?,
        val padding: String?,
        val isHeader: Boolean?,
        val height: Number?,
    ) {
        /**
         * A text or an image of a row. A text has its text, style params ("bold"), alignment
         * ("left", "right", "center"), colour, width relative to the row and links; an image has
         * the drawable's name, its width in dp and a tint colour.
         */
        class FieldOptionResource(
            val text: String?,
            val params: String?,
            val textAlignment: String?,
            val textColor: String?,
            val relativeWidth: Number?,
            val links: List<FieldLink>?,
            val name: String?,
            val width: String?,
            val color: String?,
        )
    }
}
