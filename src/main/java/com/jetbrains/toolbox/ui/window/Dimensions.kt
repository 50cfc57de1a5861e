/*
 * Fixed sizes in density-independent pixels for two tray widget variants and for the main window.
 * The last two values pair the main window's default width and height (800 by 700) and its minimum
 * (444 by 324) as DpSize values.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit

val TRAY_WIDGET_WIDTH = 440.dp
val TRAY_WIDGET_HEIGHT = 700.dp

val TRAY_NEXT_GEN_WIDGET_WIDTH = 380.dp
val TRAY_NEXT_GEN_WIDGET_HEIGHT = 560.dp

val APP_HORIZONTAL_PADDING = getUnit(3)
val APP_VERTICAL_PADDING = getUnit(2)
val APP_FULL_WIDE_WINDOW_HEADER_DEFAULT_HEIGHT = 30.dp

val APP_FULL_WINDOW_DEFAULT_WIDTH = 800.dp
val APP_FULL_WINDOW_DEFAULT_HEIGHT = 700.dp
val APP_FULL_WINDOW_MIN_WIDTH = 444.dp
val APP_FULL_WINDOW_MIN_HEIGHT = 324.dp

val defaultMainWindowSize = DpSize(APP_FULL_WINDOW_DEFAULT_WIDTH, APP_FULL_WINDOW_DEFAULT_HEIGHT)
val minMainWindowSize = DpSize(APP_FULL_WINDOW_MIN_WIDTH, APP_FULL_WINDOW_MIN_HEIGHT)
