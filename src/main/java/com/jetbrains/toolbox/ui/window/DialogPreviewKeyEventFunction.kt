/*
 * Adapts a KeyEventHandler to a (KeyEvent) -> Boolean function for a dialog's preview key events,
 * which go to handlePreviewKeyEvent.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.input.key.KeyEvent

import com.jetbrains.app.desktop.compose.input.KeyEventHandler

/**
 * Same delegation as WindowPreviewKeyEventFunction: routes to handlePreviewKeyEvent.
 */
internal class DialogPreviewKeyEventFunction(
    private val handler: KeyEventHandler,
) : Function1<KeyEvent, Boolean> {

    override fun invoke(event: KeyEvent): Boolean {

        // Returns the handler's result unchanged and does not inspect the event.
        return handler.handlePreviewKeyEvent(event)
    }

}
