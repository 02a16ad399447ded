/*
 * Callback interface receiving a SeekBar and its new progress value.
 */
package com.gardafen.members.sdk.views

import android.widget.SeekBar

interface SeekListener {
    fun onProgressChanged(seek: SeekBar, progress: Int)
}
