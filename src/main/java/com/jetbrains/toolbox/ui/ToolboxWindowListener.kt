/*
 * Adapts AWT's seven-method WindowListener to optional per-event lambdas, each given the event's
 * window rather than the event. A handler left null turns its event into a no-op through the safe
 * call, so callers can pass only the named arguments they need.
 */
package com.jetbrains.toolbox.ui

import java.awt.Window
import java.awt.event.WindowEvent
import java.awt.event.WindowListener

/**
 * Window listener that allows callers to directly specify whichever handler they're interested in
 */
class ToolboxWindowListener(
    private val onWindowOpened: ((Window) -> Unit)? = null,
    private val onWindowClosing: ((Window) -> Unit)? = null,
    private val onWindowClosed: ((Window) -> Unit)? = null,
    private val onWindowIconified: ((Window) -> Unit)? = null,
    private val onWindowDeiconified: ((Window) -> Unit)? = null,
    private val onWindowActivated: ((Window) -> Unit)? = null,
    private val onWindowDeactivated: ((Window) -> Unit)? = null,
) : WindowListener {

    override fun windowOpened(e: WindowEvent) {
        onWindowOpened?.invoke(e.window)
    }

    /**
     * windowClosing arrives when closing is requested, before the window closes. windowClosed
     * comes only after the window has been disposed.
     */
    override fun windowClosing(e: WindowEvent) {
        onWindowClosing?.invoke(e.window)
    }
    override fun windowClosed(e: WindowEvent) {
        onWindowClosed?.invoke(e.window)
    }

    override fun windowIconified(e: WindowEvent) {
        onWindowIconified?.invoke(e.window)
    }

    override fun windowDeiconified(e: WindowEvent) {
        onWindowDeiconified?.invoke(e.window)
    }

    /**
     * Activation tracks the active window, which may be the owner frame of a focused dialog, so it
     * can differ from focus events.
     */
    override fun windowActivated(e: WindowEvent) {
        onWindowActivated?.invoke(e.window)
    }

    override fun windowDeactivated(e: WindowEvent) {
        onWindowDeactivated?.invoke(e.window)
    }
}
