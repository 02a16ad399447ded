package com.gardafen.members.sdk

/**
 * How the app is being presented to the user: in the app's own accessibility (voice assistant)
 * mode and/or with the system screen reader (TalkBack) on.
 */
object Present {

    /** True while the app's voice assistant mode is on. */
    @JvmStatic
    fun isAppInAccessibilityMode(): Boolean = GardafenSdk.isVoiceAssistantEnabled()

    /** True while the system screen reader (touch exploration) is on. */
    @JvmStatic
    val isTalkbackEnabled: Boolean
        get() = GardafenSdk.isScreenReaderActive()
}
