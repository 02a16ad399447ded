package com.gardafen.members.sdk.data

import android.graphics.Typeface

/**
 * How a text is drawn (e.g. the navigation bar's title, see navigation.NavigationTextConfig): a
 * font (typeface and text size in pixels, applied like any FontUtils) plus the line height in
 * pixels and the colour its typography names, each null to keep the view's own.
 */
class TextAppearance(
    typeface: Typeface?,
    size: Int,
    val lineHeight: Float?,
    val textColor: String?,
) : FontUtils(typeface, size)
