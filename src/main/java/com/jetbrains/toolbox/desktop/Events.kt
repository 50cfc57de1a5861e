/*
 * Registers callbacks for app reopen and for the About action. Each callback is hooked up only
 * when the AWT Desktop API is available, and About also needs APP_ABOUT support.
 */
package com.jetbrains.toolbox.desktop

import java.awt.Desktop
import java.awt.desktop.AppReopenedListener

fun setupOpenWindowEventListener(block: () -> Unit) {
    if (Desktop.isDesktopSupported()) {
        val listener = AppReopenedListener {
            block()
        }
        Desktop.getDesktop().addAppEventListener(listener)
    }
}

fun setupAboutHandler(block: () -> Unit) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT)) {
        Desktop.getDesktop().setAboutHandler {
            block()
        }
    }
}
