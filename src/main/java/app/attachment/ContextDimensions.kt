package app.attachment

import android.content.Context
import androidx.annotation.DimenRes

/** A dimension resource of this context in whole pixels (rounded, at least 1 px for a non-zero size). */
fun Context.getDimensionPixelSize(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)
