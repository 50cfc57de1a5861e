/*
 * Adapts a KeyEventHandler to the (KeyEvent) -> Boolean function type, passing each window key
 * event to handleKeyEvent.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.input.key.KeyEvent

import com.jetbrains.app.desktop.compose.input.KeyEventHandler

/**
 * Function reference to KeyEventHandler.handleKeyEvent, the non-preview counterpart.
 */
internal class WindowKeyEventFunction(
    private val handler: KeyEventHandler,
) : Function1<KeyEvent, Boolean> {

    override fun invoke(event: KeyEvent): Boolean {

        // Returns the handler's result unchanged and does not inspect the event.
        return handler.handleKeyEvent(event)
    }

}
