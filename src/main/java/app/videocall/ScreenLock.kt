/*
 * Wraps two window settings of one activity; the orientation saved by the first lock is kept in
 * savedOrientation until unlock.
 */
package app.videocall

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager

/**
 * Keeps the activity's screen on and its orientation fixed while a call runs; releasing the
 * orientation lock gives the activity back the orientation it asked for before.
 */
class ScreenLock(private val activity: Activity) {
    private var savedOrientation: Int? = null

    fun setKeepScreenOn(keepOn: Boolean) {
        if (keepOn) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    fun setOrientationLocked(locked: Boolean) {
        if (locked) {
            // It is saved on the first lock only, so locking twice still restores the earlier
            // orientation instead of LOCKED.
            if (savedOrientation == null) {
                savedOrientation = activity.requestedOrientation
            }
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        } else {
            // Unlocking without a lock changes nothing.
            savedOrientation?.let { activity.requestedOrientation = it }
            savedOrientation = null
        }
    }
}
