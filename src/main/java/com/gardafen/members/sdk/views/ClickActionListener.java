package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.data.FormField;

/**
 * Called when a field with a click action is tapped; receives the tapped field.
 */
public interface ClickActionListener {
    void onClick(FormField field);
}
