package com.jetbrains.toolbox.ui.components.mainmenu

import androidx.compose.ui.unit.Dp

// The badge sizes (MainMenuAnchor.kt) under the lower-case names some callers read them by.
val defaultBadgeSize: Dp get() = DefaultBadgeSize
val progressBadgeSize: Dp get() = ProgressBadgeSize
