/*
 * Declares the two key-event passes a handler answers, each returning true to consume the event,
 * and a matcher that tests a Compose key event against a hotkey.
 */
package com.jetbrains.app.desktop.compose.input

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers

interface KeyEventHandler {

    fun handlePreviewKeyEvent(event: KeyEvent): Boolean

    fun handleKeyEvent(event: KeyEvent): Boolean
}

internal fun KeyEvent.matches(hotkey: Hotkey): Boolean {
    // The key is compared first, so the modifier flags are read only when the key already matches.
    if (hotkey.key != key.toInputKey()) {
        return false
    }
    val modifiers = KeyboardModifiers.create(
        ctrl = isCtrlPressed,
        meta = isMetaPressed,
        alt = isAltPressed,
        shift = isShiftPressed
    )
    return hotkey.modifiers == modifiers
}
