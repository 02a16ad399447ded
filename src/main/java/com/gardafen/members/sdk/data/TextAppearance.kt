package com.gardafen.members.sdk.data

import android.graphics.Typeface

/**
 * How a text is drawn (e.g. the navigation bar's title, see navigation.NavigationTextConfig): its
 * typeface, its size in sp, its line height in dp and its colour, each null to keep the view's own.
 */
data class TextAppearance(
    val typeface: Typeface?,
    val textSize: Float?,
    val lineHeight: Float?,
    val textColor: String?,
)
