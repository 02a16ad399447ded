/*
 * Gives button fields and menu buttons one tap callback. Both default methods pass the field
 * straight to onClick, so an implementation needs only onClick.
 */
package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.data.FormField;

/**
 * Called when a field with a click action is tapped; receives the tapped field.
 */
public interface ClickActionListener {
    void onClick(FormField field);

    /** The tap under the name the button fields report it with. */
    default void onFieldAction(FormField field) {
        onClick(field);
    }

    /** The tap under the name the menu buttons report it with. */
    default void onFieldClick(FormField field) {
        onClick(field);
    }
}
