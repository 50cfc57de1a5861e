/*
 * Pairs a window's Compose position with its dp size as one value.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition

data class WindowRect(val position: WindowPosition, val size: DpSize)
