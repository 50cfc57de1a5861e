package com.jetbrains.toolbox.window

/**
 * Whether the program shows a window (the main window or the tray widget), has one hidden, or
 * has none open.
 */
enum class WindowState { Shown, Hidden, Closed }
