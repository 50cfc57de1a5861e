package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.ui.theme.Color

/** The island (card) color of screens whose environment brings no colors of its own, light theme. */
val unknownIslandLightColor = Color("#FFFFFF", opacity = 0.8f)

/** The same for the dark theme. */
val unknownIslandDarkColor = Color("#1E2126", opacity = 0.8f)
