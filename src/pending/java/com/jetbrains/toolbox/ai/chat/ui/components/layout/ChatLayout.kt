package com.jetbrains.toolbox.ai.chat.ui.components.layout

import androidx.compose.foundation.layout.PaddingValues
import com.jetbrains.toolbox.ex.compose.unit

/** The padding around the chat's clickable titles and selectors, so their hover area is larger than the text. */
val DefaultClickablePadding: PaddingValues = PaddingValues(horizontal = 1.unit, vertical = 0.5.unit)
