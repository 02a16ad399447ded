package app.util

import android.content.Context
import androidx.annotation.DimenRes

/** A dimension resource in whole pixels (Java callers: ContextKt). */
fun Context.getDimenPx(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)
