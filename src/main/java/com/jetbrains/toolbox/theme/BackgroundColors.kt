package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.platform.ui.theme.spots

/** The plugin-facing colour types, under the names of this package that callers import. */
typealias BackgroundColors = com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
typealias ThemeColor = com.jetbrains.toolbox.platform.ui.theme.ThemeColor

/**
 * The background of the AI chat: violets and pinks.
 */
val chatBackgroundColors: BackgroundColors = spots(
    "#E2CCFB" to "#34214F", "#F6CDE6" to "#4A2040", "#D8C6FA" to "#2E1F4C",
    "#F3D3EC" to "#44203C", "#E6C8F8" to "#3A1F52", "#FAD6E8" to "#4C2238",
)

/**
 * The background of the SSH connection pages: greens and teals.
 */
val sshBackgroundColors: BackgroundColors = spots(
    "#C6F0DE" to "#1C4032", "#BFEAF0" to "#173D44", "#D2F4E4" to "#204536",
    "#C3ECE6" to "#1A4240", "#B6E8D2" to "#18402F", "#CDEFF2" to "#1D4347",
)
