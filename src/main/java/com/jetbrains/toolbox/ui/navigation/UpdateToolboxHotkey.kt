package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.ctrlOrMeta
import com.jetbrains.toolbox.desktop.input.InputKey

/**
 * Check for updates - Ctrl+T on Windows or Linux - Cmd+T on macOS
 * */
val updateToolbox = Hotkey(
  modifier = InputKey.ctrlOrMeta,
  key = InputKey.T,
)
