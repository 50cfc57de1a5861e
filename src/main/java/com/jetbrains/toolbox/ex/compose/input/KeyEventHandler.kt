package com.jetbrains.toolbox.ex.compose.input

import androidx.compose.ui.input.key.KeyEvent
import com.jetbrains.toolbox.desktop.hotkeys.Shortcut

/**
 * Dispatches key events to registered shortcuts, then to fallback processors.
 */
interface KeyEventHandler {
    fun addShortcut(shortcut: Shortcut)
    fun removeShortcut(shortcut: Shortcut)
    fun addUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean)
    fun removeUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean)
    fun handlePreviewKeyEvent(event: KeyEvent): Boolean
    fun handleKeyEvent(event: KeyEvent): Boolean
}
