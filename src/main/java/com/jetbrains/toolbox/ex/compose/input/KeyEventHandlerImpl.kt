/*
 * Keeps shortcuts newest-first plus a list of fallback callbacks. The preview pass runs only
 * preview-flagged shortcuts, while the main pass runs the other shortcuts, then the callbacks.
 * Both passes ignore everything except key-down events.
 */
package com.jetbrains.toolbox.ex.compose.input

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import com.jetbrains.toolbox.desktop.hotkeys.Shortcut

class KeyEventHandlerImpl: KeyEventHandler {

    private val shortcuts = mutableListOf<Shortcut>()
    private val unhandledEventsProcessors = mutableListOf<(KeyEvent) -> Boolean>()

    override fun addShortcut(shortcut: Shortcut) {
        // Inserting at the front makes the most recently added shortcut win when several share a
        // hotkey.
        shortcuts.add(0, shortcut)
    }

    override fun removeShortcut(shortcut: Shortcut) {
        shortcuts.remove(shortcut)
    }

    override fun addUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean) {
        unhandledEventsProcessors.add(processor)
    }

    override fun removeUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean) {
        unhandledEventsProcessors.remove(processor)
    }

    override fun handlePreviewKeyEvent(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false

        return iterateShortcuts { matches(event, it.hotkey) && it.isOnPreviewEvent }
    }

    override fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false

        val consumed = iterateShortcuts { matches(event, it.hotkey) && !it.isOnPreviewEvent }
        if (consumed) return true
        // Callbacks are reached only when no matching non-preview shortcut action returned true.
        // They run in registration order.
        unhandledEventsProcessors.forEach {
            if (it(event)) return true
        }
        return false
    }

    private fun iterateShortcuts(predicate: (Shortcut) -> Boolean): Boolean {
        // filter copies matches first, so an action that adds or removes shortcuts does not
        // disturb this loop. An action returning false passes the event to the next match.
        val matchedShortcuts = shortcuts.filter(predicate)
        if (matchedShortcuts.isEmpty()) return false
        matchedShortcuts.forEach {
            if (it.action()) return true
        }
        return false
    }
}
