/*
 * Callback that receives a changed integer value.
 */
package com.gardafen.members.sdk.views;

public interface IntValueListener {
    void onIntValueChanged(int value);
}
