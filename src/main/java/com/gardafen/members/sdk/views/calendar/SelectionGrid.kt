/*
 * Lays out a grid of selectable text items with at most one selected. Items are built only once
 * the item width is known. onLayout derives that width from the grid width, the horizontal spacing
 * and the column count, and rebuilds when it changes; setSelections rebuilds at once if a width
 * already exists. Selection is tracked both as a view and as a value, so selectValue can store a
 * value before views exist and rebuildItems reselects the matching view. An optional validator
 * disables items that fail it, and clicks select an item and then notify the listener.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import display.DensityUtils
import app.util.UIEvent

class SelectionGrid(
    context: Context?,
    attrs: AttributeSet?
) : GridLayout(context, attrs) {

    private var verticalSpacing = 0
    private var horizontalSpacing = 0
    private var items: List<String>? = null
    private var selectedView: StateTextView? = null
    var selectedValue: String? = null
        private set
    private var timeClickListener: OnTimeClickListener? = null
    private var itemValidator: ItemValidator? = null
    /**
     * Zero until the first changed layout, which also marks that no item views have been built
     * yet.
     */
    private var itemWidth = 0

    fun interface OnTimeClickListener {
        fun onTimeClick(value: String)
    }

    fun interface ItemValidator {
        fun isValid(value: String): Boolean
    }

    //region Layout

    protected override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            // For example, a width of 300, spacing of 10 and 3 columns give (300 - 2*10) / 3 = 93.
            val w = (width - (horizontalSpacing * (columnCount - 1))) / columnCount
            if (itemWidth != w) {
                itemWidth = w
                rebuildItems()
            }
        }
    }

    private fun rebuildItems() {
        // Replaces every item, and the stored selectedValue is used to restore the selection on
        // the new views.
        removeAllViews()

        val edgePadding = DensityUtils.dpToPxInt(6)
        val topBottomPadding = DensityUtils.dpToPxInt(12)

        val list = items
        if (list != null) {
            for ((i, t) in list.withIndex()) {
                val view = StateTextView(context)
                view.text = t
                view.setOnClickListener { v -> onItemClick(v, view) }
                view.gravity = Gravity.CENTER
                view.layoutParams = createItemParams(i)
                view.setPadding(edgePadding, topBottomPadding, edgePadding, topBottomPadding)

                // The old selectedView is a removed view, so selectItem clears it and moves the
                // selection to the new view with the same text.
                if (selectedValue != null && selectedValue == t) {
                    selectItem(view)
                }

                // A selected item stays enabled even if the validator rejects it. Without a
                // validator, the enabled state is left unchanged.
                itemValidator?.let { view.isEnabled = view.isSelected || it.isValid(t) }

                addView(view)
            }
        }
    }

    private fun createItemParams(i: Int): ViewGroup.MarginLayoutParams {
        // Each gap is split in half between neighbours, and the outer edges get none. With spacing
        // 10 and 3 columns the margins are (0,5), (5,5) and (5,0), so 3 widths plus 20 fills the
        // grid, which matches the width formula.
        var leftMargin = horizontalSpacing / 2
        var rightMargin = horizontalSpacing / 2
        val col = i % columnCount
        if (col == 0) {
            leftMargin = 0
        } else if (col == columnCount - 1) {
            rightMargin = 0
        }

        val lp = ViewGroup.MarginLayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Half the vertical spacing above and below each item puts a full gap between rows and
        // half a gap at the top and bottom edges.
        lp.setMargins(leftMargin, verticalSpacing / 2, rightMargin, verticalSpacing / 2)

        return lp
    }

    //endregion

    //region Selection Management

    private fun selectItem(x: StateTextView) {
        // Selecting the current view again does nothing.
        if (x != selectedView) {
            selectedValue = x.text.toString()
            selectedView?.let { it.isSelected = false }
            selectedView = x
            x.isSelected = true
        }
    }

    fun clearSelection() {
        selectedView?.let { it.isSelected = false }
        selectedView = null
        selectedValue = null
    }

    /**
     * This is based on the view, not the value, so after selectValue and before items are built it
     * returns false while selectedValue is set.
     */
    fun hasSelection() = selectedView != null

    fun selectedValue(): String? = selectedValue

    fun selectValue(value: String) {
        val list = items
        // A value not in the current items is ignored, but any value is accepted while no items
        // are set.
        if (list == null || list.contains(value)) {
            // Stored even when no matching view exists yet, so a later rebuild can select it.
            selectedValue = value

            val childCount = this.childCount
            if (childCount > 0) {
                for (i in 0..childCount - 1) {
                    val child = this.getChildAt(i)
                    if (child is StateTextView && child.text == value) {
                        selectItem(child)
                        break
                    }
                }
            }
        }
    }

    //endregion

    //region Configuration

    fun setSelections(selections: List<String>) {
        items = selections
        // Replacing the items always drops the previous selection.
        clearSelection()
        // Zero means no layout has happened yet, so onLayout will build the items.
        if (itemWidth != 0)
            rebuildItems()
    }

    fun setSpacing(horizontal: Int, vertical: Int) {
        // This does not trigger a rebuild; new spacing applies at the next rebuild.
        horizontalSpacing = horizontal
        verticalSpacing = vertical
    }

    fun setErrorStatus(status: Boolean) {
        val childCount = this.childCount
        if (childCount > 0) {
            for (i in 0..childCount - 1) {
                val child = this.getChildAt(i)
                // Applied to every current child; items built later do not get this status.
                UIEvent.setErrorStatus(child, status)
            }
        }
    }

    fun setItemValidationListener(itemValidationListener: ItemValidator) {
        // The validator only affects items created by the next rebuild.
        this.itemValidator = itemValidationListener
    }

    fun setOnTimeClickListener(onTimeClickListener: OnTimeClickListener) {
        this.timeClickListener = onTimeClickListener
    }

    //endregion

    private fun onItemClick(v: View, tv: StateTextView) {
        // The item is selected before the listener is notified, so selectedValue already holds the
        // clicked text.
        selectItem(tv)
        timeClickListener?.onTimeClick(tv.text.toString())
    }

}
