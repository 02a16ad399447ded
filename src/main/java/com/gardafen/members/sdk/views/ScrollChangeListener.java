/*
 * A callback with no arguments and no scroll values, so a listener reads any offsets from the view
 * itself.
 */
package com.gardafen.members.sdk.views;

/**
 * Callback with no arguments, run each time a ScreenScrollView scrolls.
 */
public interface ScrollChangeListener {
    void onAction();
}
