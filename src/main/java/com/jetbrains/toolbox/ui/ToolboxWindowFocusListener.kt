/*
 * Forwards AWT window focus changes to a callback. Depending on windowMode, it also reports a
 * focus gain as the window being shown, or a focus loss as the window being hidden.
 */
package com.jetbrains.toolbox.ui

import java.awt.Window
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

class ToolboxWindowFocusListener constructor(
    private val windowMode: Boolean,
    private val onWindowFocusChanged: (Boolean) -> Unit,
    private val onWindowShown: (Window) -> Unit,
    private val onWindowHidden: (Window) -> Unit
) : WindowFocusListener {

    /**
     * When false, losing focus no longer hides the window.
     */
    private var enabled: Boolean = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun windowGainedFocus(e: WindowEvent) {
        onWindowFocusChanged(true)
        // In window mode, every focus gain calls onWindowShown, including repeated gains.
        if (windowMode) onWindowShown(e.window)
    }

    override fun windowLostFocus(e: WindowEvent) {
        onWindowFocusChanged(false)
        // Outside window mode, onWindowHidden fires on focus loss unless setEnabled(false) was
        // called. In window mode, a focus loss only reports the change.
        if (!windowMode && enabled) {
            onWindowHidden(e.window)
        }
    }
}
