package com.jetbrains.toolbox.ui.components.tabstrip

import androidx.compose.ui.unit.Dp

// Some callers read the tab sizes through lower-case names.
val tabHeight: Dp get() = TabHeight
val tabRowGap: Dp get() = TabRowGap
val tabCornerRadius: Dp get() = TabCornerRadius
