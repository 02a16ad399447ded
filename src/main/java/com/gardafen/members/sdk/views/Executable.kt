package com.gardafen.members.sdk.views

/**
 * Interface to represent an action that can be executed.
 */
interface Executable {
    /**
     * Runs the action this object stands for.
     */
    fun execute()
}
