/*
 * Shared function object that returns false every time it is invoked.
 */
package com.gardafen.videocallui.internal

internal object AlwaysFalse : () -> Boolean {
    override fun invoke() = false
}
