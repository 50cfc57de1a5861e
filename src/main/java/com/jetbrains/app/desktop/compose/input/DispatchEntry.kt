/*
 * Pairs a hotkey with an action returning whether it consumed the key.
 */
package com.jetbrains.app.desktop.compose.input

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey

class DispatchEntry(
    val hotkey: Hotkey,
    val isOnPreviewEvent: Boolean,
    val action: () -> Boolean
)
