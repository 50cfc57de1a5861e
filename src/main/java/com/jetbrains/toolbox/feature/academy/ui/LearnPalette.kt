/*
 * Supplies one fixed set of background colors for the gradient drawn behind the Learn screen.
 */
package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.Color
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor

/**
 * Background palette for the Learn screen.
 */
object LearnPalette {
    /**
     * Each of the six ThemeColor entries pairs a lighter and a darker color, and the first and
     * third entries are the same pair.
     */
    val LearnBackgroundColors = BackgroundColors(
        ThemeColor(Color("#BCF3DC"), Color("#2A5A46")),
        ThemeColor(Color("#D3CDFF"), Color("#2D265B")),
        ThemeColor(Color("#BCF3DC"), Color("#2A5A46")),
        ThemeColor(Color("#A799FF"), Color("#2D265B")),
        ThemeColor(Color("#90EBC4"), Color("#2B5644")),
        ThemeColor(Color("#DBA4FB"), Color("#673982")),
    )
}
