package com.jetbrains.toolbox.desktop.threading

import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * True when there is no display to draw on (a server, a test run without X).
 */
fun isEnvironmentHeadless(): Boolean = GraphicsEnvironment.isHeadless()

/**
 * Keeps the AWT event queue alive while the program has no window open (only its tray icon), so
 * that AWT does not shut itself down; stops with [coroutineScope].
 */
fun keepEventQueue(coroutineScope: CoroutineScope) {
    coroutineScope.launch(Dispatchers.Default) {
        while (isActive) {
            EventQueue.invokeLater {}
            delay(500.milliseconds)
        }
    }
}
