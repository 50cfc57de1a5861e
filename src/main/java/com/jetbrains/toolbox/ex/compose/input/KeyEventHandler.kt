/*
 * Routes Compose key events to registered shortcuts and fallback callbacks, and exposes the
 * handler through a composition local. Shortcut matching compares the event's key, converted to an
 * InputKey, and its held modifiers with a Hotkey.
 */
package com.jetbrains.toolbox.ex.compose.input

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.Shortcut
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers

interface KeyEventHandler {
    fun addShortcut(shortcut: Shortcut)
    fun removeShortcut(shortcut: Shortcut)
    fun addUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean)
    fun removeUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean)
    fun handlePreviewKeyEvent(event: KeyEvent): Boolean
    fun handleKeyEvent(event: KeyEvent): Boolean
}

/**
 * The default throws, so reading this local outside a provider fails at composition time.
 */
val LocalKeyEventHandler: ProvidableCompositionLocal<KeyEventHandler> = compositionLocalOf {
    error("No Key event Handler provided")
}

fun matches(event: KeyEvent, hotkey: Hotkey): Boolean {
    if (hotkey.key != event.key.toInputKey()) return false

    // The modifiers held during the event must equal the hotkey's exactly, so Ctrl+Shift+S does
    // not match a Ctrl+S hotkey.
    val requiredModifiers = KeyboardModifiers.create(
        ctrl = event.isCtrlPressed,
        meta = event.isMetaPressed,
        alt = event.isAltPressed,
        shift = event.isShiftPressed,
    )

    return hotkey.modifiers == requiredModifiers
}
