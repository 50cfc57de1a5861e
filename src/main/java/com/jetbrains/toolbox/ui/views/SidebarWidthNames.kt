package com.jetbrains.toolbox.ui.views

import androidx.compose.ui.unit.Dp

// The sidebar's widths (HorizontalSplitPane.kt), under the lower-case names the window code reads them by.
val defaultSidebarWidth: Dp get() = DefaultSidebarWidth
val compactSidebarWidth: Dp get() = CompactSidebarWidth
val hiddenSidebarWidth: Dp get() = HiddenSidebarWidth
