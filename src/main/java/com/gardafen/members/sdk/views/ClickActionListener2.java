package com.gardafen.members.sdk.views;

/**
 * Callback with no arguments for a click action.
 */
public interface ClickActionListener2 {
    void onAction();
}
