package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.Color
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import kotlinx.serialization.Serializable

/** The `meta` block of a plugin's `extension.json`: its names, vendor and colors. */
@Serializable
data class Meta(
    val readableName: String,
    val description: String,
    val vendor: String,
    val url: String? = null,
    val backgroundColors: BackgroundColors = unknownBackgroundColors,
    val islandColors: ThemeColor = ThemeColor(Color("#FFFFFF"), Color("#2B2D30")),
)
