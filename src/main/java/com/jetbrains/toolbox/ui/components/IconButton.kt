package com.jetbrains.toolbox.ui.components

import com.jetbrains.app.desktop.compose.unit

/**
 * Corner radius for icon buttons, in the desktop compose unit.
 */
val IconButtonCornerRadius = 0.75.unit
