/*
 * Lets a KeyEventHandler be passed wherever a (KeyEvent) -> Boolean function is expected,
 * delegating each event to its preview handling and returning its result.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.input.key.KeyEvent

import com.jetbrains.app.desktop.compose.input.KeyEventHandler

// Function reference to KeyEventHandler.handlePreviewKeyEvent.
internal class WindowPreviewKeyEventFunction(
    private val handler: KeyEventHandler,
) : Function1<KeyEvent, Boolean> {

    override fun invoke(event: KeyEvent): Boolean {

        return handler.handlePreviewKeyEvent(event)
    }

}
