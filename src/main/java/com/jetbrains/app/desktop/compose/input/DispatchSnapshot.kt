/*
 * Holds read-only dispatch tables that group entries by hotkey for the preview and normal passes,
 * each split into local and global, plus fallback processors. empty is one shared instance with
 * nothing registered.
 */
package com.jetbrains.app.desktop.compose.input

import androidx.compose.ui.input.key.KeyEvent
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey

class DispatchSnapshot(
    val previewLocal: Map<Hotkey, List<DispatchEntry>>,
    val previewGlobal: Map<Hotkey, List<DispatchEntry>>,
    val normalLocal: Map<Hotkey, List<DispatchEntry>>,
    val normalGlobal: Map<Hotkey, List<DispatchEntry>>,
    val unhandled: List<(KeyEvent) -> Boolean>
) {
    companion object {
        private val Empty = DispatchSnapshot(emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyList())
        val empty: DispatchSnapshot
            get() = Empty
    }
}
